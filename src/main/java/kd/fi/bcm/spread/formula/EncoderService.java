package kd.fi.bcm.spread.formula;

/**
 * 公式编码：解析时给每个识别出的公式一个占位编码（#F1、#F2...），公式文本中以编码代替该公式
 */
public class EncoderService {

    private int count;

    public String nextCode() {
        return "#F" + (++count);
    }
}
