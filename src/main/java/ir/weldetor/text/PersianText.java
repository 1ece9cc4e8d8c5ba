package ir.weldetor.text;

/**
 * Prepares Persian text for display. Android (4.0 and later) joins and shapes the Arabic script
 * itself, so the text is returned as it is.
 */
public class PersianText {

    public static String reshape(String text) {
        return text;
    }
}
