/*
 * Lists the states a game can be in, each with a fixed integer code from 1 to 7.
 */
package ir.weldetor.objects;

public enum GameState {
    MyTurn(1),
    OpponentTurn(2),
    End(3),
    Won(4),
    Drawn(5),
    Lost(6),
    Deleted(7);
    private final int value;

    GameState(int value) {
        this.value = value;
    }

    /**
     * Only codes 1 to 3 have a Persian label; Won, Drawn, Lost and Deleted all return "-".
     */
    public String getName() {
        switch (value) {
            case 1:
                return "نوبت خودت";
            case 2:
                return "نوبت حریف";

            case 3:
                return "تمام شده";
            default:
                return "-";
        }
    }

    public int getValue() {
        return value;
    }
}
