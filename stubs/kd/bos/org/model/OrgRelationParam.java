package kd.bos.org.model;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.org.model.OrgRelationParam}: a query for the orgs
 * related to one org by business relations between two org functions (view types such as "04"
 * production, "05" inventory, "10" accounting). directViewType says which side is asked for:
 * "toorg" gives the orgs the relation leads to from orgId, "fromorg" the orgs it comes from.
 */
public class OrgRelationParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType = "toorg";
    private boolean includeSelf;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}
