package kd.fi.bcm.business.convert.query;

import java.io.Serializable;

/**
 * The basic settings of a currency translation scheme's formula: the audit-trail member translated values are
 * written under, and the one the translation difference goes to.
 */
public class BaseConvertFormula implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both stay null until set; ConvertSchemeServiceHelper leaves them null when no
     * bcm_convertscheme row matches.
     */
    private String convertAudittrial;
    private String cvtDiffAudittrial;

    public String getConvertAudittrial() {
        return convertAudittrial;
    }

    public void setConvertAudittrial(String convertAudittrial) {
        this.convertAudittrial = convertAudittrial;
    }

    public String getCvtDiffAudittrial() {
        return cvtDiffAudittrial;
    }

    public void setCvtDiffAudittrial(String cvtDiffAudittrial) {
        this.cvtDiffAudittrial = cvtDiffAudittrial;
    }
}
