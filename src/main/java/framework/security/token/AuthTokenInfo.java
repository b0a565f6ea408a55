/*
 * Holds the id and expiry time that AuthTokenBuilder packs into a token and restores, to the
 * millisecond, on decode.
 */
package framework.security.token;

import java.util.Date;

public class AuthTokenInfo {

    private Long id;

    private Date expireTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

}
