/*
 * Serializable bean holding three string fields, attuid, phobig and phosmall, each read and
 * written through plain accessors with no validation, so any value, including null, is stored as
 * given.
 */
package entity;

import java.io.Serializable;

public class EntityUserPhoto implements Serializable {
    private String attuid;
    private String phobig;
    private String phosmall;

    public String getPhosmall() {
        return phosmall;
    }

    public void setPhosmall(String phosmall) {
        this.phosmall = phosmall;
    }

    public String getAttuid() {
        return attuid;
    }

    public void setAttuid(String attuid) {
        this.attuid = attuid;
    }

    public String getPhobig() {
        return phobig;
    }

    public void setPhobig(String phobig) {
        this.phobig = phobig;
    }
}
