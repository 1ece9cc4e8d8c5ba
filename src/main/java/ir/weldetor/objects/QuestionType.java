/*
 * Lists the question categories, each with a numeric value, a display label and a round number.
 */
package ir.weldetor.objects;

public enum QuestionType {
    Domestic(1), GuessTheBall(2), GuessThePlayer(3), Foreign(4), Transfer(5);

    private final int value;

    QuestionType(int value) {
        this.value = value;
    }

    /**
     * The round differs from the value: Foreign is round 1, GuessTheBall 2, Domestic 3,
     * GuessThePlayer 4 and Transfer 5. An unmatched value gives 0.
     */
    public int getRound() {
        switch (value) {
            case 1:
                return 3;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 1;
            case 5:
                return 5;
            default:
                return 0;
        }
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        switch (value) {
            case 1:
                return "سوال داخلی";
            case 2:
                return "حدس توپ";
            case 3:
                return "حدس بازیکن";
            case 4:
                return "سوال خارجی";
            case 5:
                return "سوال نقل و انتقال";
            default:
                return "-";
        }
    }
}
