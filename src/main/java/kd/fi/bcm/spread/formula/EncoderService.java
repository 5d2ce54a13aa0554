/*
 * Hands out placeholder codes from a per-instance counter that starts at zero, so the first call
 * gives A.
 */
package kd.fi.bcm.spread.formula;

/**
 * 公式编码：解析时给每个识别出的公式一个占位编码（大写字母 A、B...Z、AA、AB...），公式文本中以编码代替该公式；
 * 对账模板编辑页按大写字母找出编码
 */
public class EncoderService {

    private int count;

    public String nextCode() {
        StringBuilder code = new StringBuilder();
        // Bijective base 26: count 26 gives Z; count 27 gives A, then (27-1)/26 = 1 puts another A
        // in front, giving AA.
        for (int n = ++count; n > 0; n = (n - 1) / 26) {
            code.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return code.toString();
    }
}
