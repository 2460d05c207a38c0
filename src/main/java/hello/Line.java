package hello;

/*
 * A utility class to hold a line of input and also whteher this line is the
 * end of input or not
 */
public final class Line {
        private String text;
        private boolean endOfInput;

        public Line(String text, boolean endOfInput) {
            this.text = text;
            this.endOfInput = endOfInput;
        }

        public final String getText() {
            return text;
        }
        
        public final boolean isEndOfInput() {
            return endOfInput;
        }
}
