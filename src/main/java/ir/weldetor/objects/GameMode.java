/*
 * Defines the game modes and, for each one, its display name, entry price, play time, minimum
 * level, concurrent-game limit and the coin cost of each hint. Every lookup switches on the
 * numeric value set in the constructor, so one mode's figures are spread over several switches
 * that must be kept in step. A value with no case falls to the default branch. The concurrent
 * limit is the only figure read from shared state, the static fields of GameData.
 */
package ir.weldetor.objects;

import ir.weldetor.GameData;

/**
 * Values run from 0 to 10 in declaration order, but stakes do not rise with them: value 10 costs
 * 2500, while 8 and 9 cost 5000 and 10000.
 */
public enum GameMode {
    TwoPlayerRandom(0), TwoPlayerFriend(1),
    League150(2),
    TwoPlayerRandom100(3), TwoPlayerRandom300(4), TwoPlayerRandom500(5),
    TwoPlayerRandom1000(6),
    League1000(7), TwoPlayerRandom5000(8), TwoPlayerRandom10000(9),
    TwoPlayerRandom2500(10);

    private final int value;

    GameMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns a fixed Persian label for each value, or "-" for a value with no case.
     */
    public String getName() {
        switch (value) {
            case 0:
                return "بازی تصادفی";
            case 1:
                return "بازی با دوست";
            case 2:
                return "لیگ مبتدی";
            case 3:
                return "تصادفی ۱۰۰ سکه ای";
            case 4:
                return "تصادفی ۳۰۰ سکه ای";
            case 5:
                return "تصادفی ۵۰۰ سکه ای";
            case 6:
                return "تصادفی ۱۰۰۰ سکه ای";
            case 7:
                return "لیگ متوسط";
            case 8:
                return "تصادفی ۵۰۰۰ سکه ای";
            case 9:
                return "تصادفی ۱۰۰۰۰ سکه ای";
            case 10:
                return "تصادفی ۲۵۰۰ سکه ای";
            default:
                return "-";
        }
    }

    /**
     * The two-player modes 0 and 1 cost nothing. The league at value 7 costs 1000, the same as
     * TwoPlayerRandom1000.
     */
    public int getPrice() {
        switch (value) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 150;
            case 3:
                return 100;
            case 4:
                return 300;
            case 5:
                return 500;
            case 6:
                return 1000;
            case 7:
                return 1000;
            case 8:
                return 5000;
            case 9:
                return 10000;
            case 10:
                return 2500;
            default:
                return 0;
        }
    }

    /**
     * Modes 7 to 10 scale the default hint cost: here 40 becomes 240, 200, 400 and 120, which is
     * six, five, ten and three times. Every hint-cost method below uses the same multipliers, so
     * changing one mode's scale means editing each of them.
     */
    public int getHintGuideCoins() {
        switch (value) {
            case 7:
                return 240;
            case 8:
                return 200;
            case 9:
                return 400;
            case 10:
                return 120;
            default:
                return 40;
        }
    }

    public int getHintRemoveCoins() {
        switch (value) {
            case 7:
                return 300;
            case 8:
                return 250;
            case 9:
                return 500;
            case 10:
                return 150;
            default:
                return 50;
        }
    }

    /**
     * Gives exactly the same figures as getHintRemoveCoins for every mode.
     */
    public int getHintPercentCoins() {
        switch (value) {
            case 7:
                return 300;
            case 8:
                return 250;
            case 9:
                return 500;
            case 10:
                return 150;
            default:
                return 50;
        }
    }

    public int getHintTimeCoins() {
        switch (value) {
            case 7:
                return 180;
            case 8:
                return 150;
            case 9:
                return 300;
            case 10:
                return 90;
            default:
                return 30;
        }
    }

    public int getLevel5HintRemoveCoins() {
        switch (value) {
            case 7:
                return 120;
            case 8:
                return 100;
            case 9:
                return 200;
            case 10:
                return 60;
            default:
                return 20;
        }
    }

    public int getLevel5HintGuideCoins() {
        switch (value) {
            case 7:
                return 60;
            case 8:
                return 50;
            case 9:
                return 100;
            case 10:
                return 30;
            default:
                return 10;
        }
    }

    /**
     * Matches getHintTimeCoins for every mode, while the level-5 remove and guide costs are lower
     * than their plain counterparts.
     */
    public int getLevel5HintTimeCoins() {
        switch (value) {
            case 7:
                return 180;
            case 8:
                return 150;
            case 9:
                return 300;
            case 10:
                return 90;
            default:
                return 30;
        }
    }

    public int getLevel5HintShowCoins() {
        switch (value) {
            case 7:
                return 300;
            case 8:
                return 250;
            case 9:
                return 500;
            case 10:
                return 150;
            default:
                return 50;
        }
    }

    /**
     * Cases are grouped by shared result: 0, 1, 3 and 4 give 180, the two leagues give 60, 5 and 6
     * give 360, and 8 to 10 give 720. Any other value also gets 180.
     */
    public int getTime() {
        switch (value) {
            case 0:
            case 1:
                return 180;
            case 2:
                return 60;
            case 3:
            case 4:
                return 180;
            case 5:
            case 6:
                return 360;
            case 7:
                return 60;
            case 9:
            case 10:
            case 8:
                return 720;
            default:
                return 180;
        }
    }

    /**
     * Only the two league modes have a level floor, 5 for value 2 and 8 for value 7; every other
     * mode returns 0.
     */
    public int getMinLevel() {
        switch (value) {
            case 2:
                return 5;
            case 7:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Reads the league limits from GameData on each call, so a change to those static fields takes
     * effect at once. Non-league modes return 0.
     */
    public int getConcurrentLimit() {
        switch (value) {
            case 2:
                return GameData.concurrentBasicLeagueGames;
            case 7:
                return GameData.concurrentIntermediateLeagueGames;
            default:
                return 0;
        }
    }
}
