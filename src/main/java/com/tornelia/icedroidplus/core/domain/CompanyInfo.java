package com.tornelia.icedroidplus.core.domain;

/** A company holding events at the hotel. */
public class CompanyInfo {
    /**
     * Set by the constructor; no other data of the company is kept.
     */
    public String companyName;

    public CompanyInfo(String companyName) {
        this.companyName = companyName;
    }
}
