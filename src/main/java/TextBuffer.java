/** A fixed buffer of chars that is rewritten in place, so that drawing it makes no Strings. */
final class TextBuffer {
   final char[] chars;
   /**
    * Kept apart from chars; nothing checks it against the capacity.
    */
   private int length;

   public TextBuffer(int capacity, int length) {
      chars = new char[capacity];
      this.length = length;
   }

   public void setLength(int length) {
      this.length = length;
   }

   public int length() {
      return length;
   }

   public void setChar(int index, char ch) {
      chars[index] = ch;
   }
}
