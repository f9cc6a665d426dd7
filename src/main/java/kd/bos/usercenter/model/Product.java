/*
 * Jackson-bound holder of four product identifier strings, with plain accessors.
 */
package kd.bos.usercenter.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped during deserialization instead of raising an error, so a
 * payload with extra fields still maps onto these four.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {
    private String productID;
    private String softwareCode;
    private String productNo;
    private String prodInstCode;

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getSoftwareCode() {
        return softwareCode;
    }

    public void setSoftwareCode(String softwareCode) {
        this.softwareCode = softwareCode;
    }

    public String getProductNo() {
        return productNo;
    }

    public void setProductNo(String productNo) {
        this.productNo = productNo;
    }

    public String getProdInstCode() {
        return prodInstCode;
    }

    public void setProdInstCode(String prodInstCode) {
        this.prodInstCode = prodInstCode;
    }
}
