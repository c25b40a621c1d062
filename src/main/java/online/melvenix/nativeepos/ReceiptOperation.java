package online.melvenix.nativeepos;

/**
 * One step of a decoded WebPRNT request, in the order the page wrote it.
 */
final class ReceiptOperation {
    enum Kind { ALIGNMENT, TEXT, CUT, DRAWER }

    final Kind kind;
    /** The position for ALIGNMENT, the printed text for TEXT, otherwise null. */
    final String value;
    final boolean bold;
    final int width;
    final int height;

    ReceiptOperation(Kind kind, String value, boolean bold, int width, int height) {
        this.kind = kind;
        this.value = value;
        this.bold = bold;
        this.width = width;
        this.height = height;
    }
}
