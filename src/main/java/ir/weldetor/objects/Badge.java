/*
 * Holds one badge: its image, type code, price, free and active flags and an optional date range.
 * The four-argument constructor turns the integer type code into a BadgeType and copies that
 * type's price. Dates arrive as text and are parsed through AppUtils.parseDate when they are set.
 */
package ir.weldetor.objects;

import android.graphics.Bitmap;

import ir.weldetor.AppUtils;

import java.util.Date;

public class Badge {
    private int id;
    private Bitmap image;
    private int price;
    private int number;
    private int serial;
    private int typeValue;
    private boolean active;
    private boolean free;
    private Date startDate;
    private Date endDate;

    public Badge() {
    }

    /**
     * Uses id for both id and number until setNumber replaces the number. The type code is checked
     * against each BadgeType value in turn: typeValue 4 matches Flag, so price becomes 250. A code
     * outside 1 to 6 returns early and leaves price at 0.
     */
    public Badge(int id, int typeValue, Bitmap image, boolean free) {
        this.number = id;
        this.typeValue = typeValue;
        this.image = image;
        this.id = id;
        this.free = free;

        BadgeType type;
        if (typeValue == BadgeType.Club.getValue())
            type = BadgeType.Club;
        else if (typeValue == BadgeType.Iranian.getValue())
            type = BadgeType.Iranian;
        else if (typeValue == BadgeType.Foreign.getValue())
            type = BadgeType.Foreign;
        else if (typeValue == BadgeType.Flag.getValue())
            type = BadgeType.Flag;
        else if (typeValue == BadgeType.User.getValue())
            type = BadgeType.User;
        else if (typeValue == BadgeType.Special.getValue())
            type = BadgeType.Special;
        else
            return;

        price = type.getPrice();
    }

    public int getType() {
        return typeValue;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setStartDate(String startDate) {
        this.startDate = AppUtils.parseDate(startDate);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public void setEndDate(String endDate) {
        this.endDate = AppUtils.parseDate(endDate);
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Returns the price copied from the type in the constructor; it is not looked up again.
     */
    public int getPrice2() {
        return price;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFree() {
        return free;
    }

    public enum BadgeType {
        Club(1), Iranian(2), Foreign(3), Flag(4), User(5), Special(6);

        private final int value;

        BadgeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Prices are keyed by the numeric value, not the constant, so a new constant needs its own
         * case or it costs 0.
         */
        public int getPrice() {
            switch (value) {
                case 1:
                    return 0;
                case 2:
                    return 750;
                case 3:
                    return 1000;
                case 4:
                    return 250;
                case 5:
                    return 10000;
                case 6:
                    return 500;
                default:
                    return 0;
            }
        }
    }
}
