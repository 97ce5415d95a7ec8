/*
 * Mutable row model that AwardAdapter binds into a list row, with one field per text view.
 */
package models;

/**
 * 開獎列表中的一列：獎別、號碼、說明與獎金
 */
public class AwardItem {

    private String title;
    /**
     * AwardAdapter hides the number view when this field holds the string NULL.
     */
    private String number;
    private String message;
    private String prize;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPrize() {
        return prize;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }
}
