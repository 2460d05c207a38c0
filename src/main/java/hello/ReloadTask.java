package hello;

/**
 * Runnable that calls refresh on its owning browser when run; it has no other behaviour.
 */
final class ReloadTask implements Runnable {
    private final FileBrowser owner;
    
    ReloadTask(FileBrowser owner) {
        this.owner = owner;
    }
    
    public final void run() {
        owner.refresh();
    }
}
