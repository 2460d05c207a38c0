/*
 * Runnable that calls refresh on its FileBrowser when run.
 */
package hello;

final class RefreshTask implements Runnable {
    private final FileBrowser owner;
    
    RefreshTask(FileBrowser owner) {
        this.owner = owner;
    }
    
    public final void run() {
        owner.refresh();
    }
}
