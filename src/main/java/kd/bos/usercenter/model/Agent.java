/*
 * Entity subtype for an agent: the URL of its instance, its icon as a full image URL and its
 * description, with plain getters and setters.
 */
package kd.bos.usercenter.model;

public class Agent extends Entity {
    private String url;
    private String icon;
    private String description;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
