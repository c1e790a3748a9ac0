/*
 * Orders requirements by the numeric value of each dotted part, so 1.2 sorts before 1.10 and 1.2
 * equals 1.2.0. Every part must parse as an integer, otherwise parseInt throws.
 */
package com.dravarix.android.export.audit;

import com.dravarix.android.models.Requirement;

import java.util.Comparator;
import java.util.regex.Pattern;

public class ReqNumberingComparator implements Comparator<Requirement> {
    @Override
    public int compare(Requirement o1, Requirement o2) {
        String[] nums1 = o1.getNumbering().split(Pattern.quote("."));
        String[] nums2 = o2.getNumbering().split(Pattern.quote("."));
        int i = 0;
        // compares dotted numberings part by part; missing parts count as 0
        for (String snum1 : nums1) {
            int num1 = Integer.parseInt(snum1);
            int num2 = nums2.length > i && nums2[i] != null  ? Integer.parseInt(nums2[i]) : 0;
            if (num1 != num2) {
                return num1 - num2;
            }
            i++;
        }
        // Any parts left over in the second numbering decide the order: a nonzero part puts o1
        // first. For example, comparing 1.2 with 1.2.3 returns -3.
        for (; i < nums2.length; i++) {
            int num2 = Integer.parseInt(nums2[i]);
            if (num2 != 0) {
                return 0 - num2;
            }
        }
        return 0;
    }
}
