/*
 * BaseEntity subtype for the ERP's current user, with the product instance of the session it was
 * read in.
 */
package kd.bos.usercenter.model;

public class User extends BaseEntity {
    private ProductInstance productInstance;

    public ProductInstance getProductInstance() {
        return productInstance;
    }

    public void setProductInstance(ProductInstance productInstance) {
        this.productInstance = productInstance;
    }
}
