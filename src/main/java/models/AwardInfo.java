/*
 * Stores the winning numbers for two draw periods in parallel arrays indexed by period. The arrays
 * are filled through setPeriod and read through one getter per prize.
 */
package models;

import java.io.Serializable;

/**
 * 最新兩期的開獎號碼，索引 0 為最新一期。
 * 期別如 "113年1-2月"；頭獎與增開六獎為逗號分隔的號碼。
 */
public class AwardInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] months = new String[2];
    private final String[] specialAwardNumbers = new String[2];
    private final String[] specialNumbers = new String[2];
    private final String[] topNumbers = new String[2];
    private final String[] addSixNumbers = new String[2];

    /**
     * The index must be 0 or 1, and any other value throws ArrayIndexOutOfBoundsException. Each
     * call overwrites all five fields of that period, so a null argument clears its field.
     */
    public void setPeriod(int index, String month, String specialAwardNumber, String specialNumber,
                          String topNumber, String addSixNumber) {
        months[index] = month;
        specialAwardNumbers[index] = specialAwardNumber;
        specialNumbers[index] = specialNumber;
        topNumbers[index] = topNumber;
        addSixNumbers[index] = addSixNumber;
    }

    public String getMonth(int index) {
        return months[index];
    }

    // 特別獎
    public String getSpecialAwardNumber(int index) {
        return specialAwardNumbers[index];
    }

    // 特獎
    public String getSpecialNumber(int index) {
        return specialNumbers[index];
    }

    // 頭獎
    public String getTopNumbers(int index) {
        return topNumbers[index];
    }

    // 增開六獎
    public String getAddSixNumbers(int index) {
        return addSixNumbers[index];
    }
}
