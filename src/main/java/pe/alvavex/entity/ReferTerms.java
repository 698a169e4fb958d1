package pe.alvavex.entity;

import java.util.ArrayList;

/**
 * The referral programme's terms, one line per entry.
 */
public class ReferTerms {
    /**
     * Null until set; the entries keep the order they were given in.
     */
    private ArrayList<String> terms;

    public ArrayList<String> getTerms() {
        return terms;
    }

    public void setTerms(ArrayList<String> terms) {
        this.terms = terms;
    }
}
