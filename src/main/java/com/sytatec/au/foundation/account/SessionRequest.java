/*
 * Describes the sign-in request: an email, a password and a guest flag, encoded for sending and
 * reloadable from a map. It also says where the request goes, which is a version 2 "session" path
 * under the broker's preference string, and that the reply is decoded as an AccountResponse.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.network.IncomingURIBuilder;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.util.Map;

public class SessionRequest extends ApiRequest
{
    /*
     * Private members
     */
	
    private String email;
    private String password;
    private boolean guest;

    /*
     * CTOR
     */
    
    public SessionRequest()
    {
    }

    @Override
    public final EncodedMap<String, Object> toEncodedMap()
    {
        EncodedMap<String, Object> map = new EncodedMap<String, Object>();

        map.put("email", this.email);
        map.put("password", this.password);
        
        // Guest is sent as 1 only when set; a false flag adds no key at all.
        if (this.guest)
        {
            map.put("guest", 1);
        }

        return map;
    }

    @Override
    public final void loadFrom(Map<String, Object> map)
    {
        this.email = (String) map.get("email");
        this.password = (String) map.get("password");
        
        // Any "guest" key sets the flag, whatever its value. A missing key leaves the current
        // value unchanged instead of clearing it.
        if (map.containsKey("guest"))
        {
            this.guest = true;
        }
    }

    @Override
    public final IncomingURIBuilder createUriBuilder()
    {
        String url = ServiceBroker.getInstance().getPreferenceString();
        IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, url);
        builder.appendPath("session");
        return builder;
    }

    @Override
    public final int getMethod()
    {
        return 9;
    }

    @Override
    public final int getFailureEventType()
    {
        return 1;
    }

    @Override
    public final Class<? extends ApiResponse> getResponseClass()
    {
        return AccountResponse.class;
    }

    @Override
    public final int getSuccessEventType()
    {
        return 0;
    }

    @Override
    public int hashCode()
    {
        int prime = 31;
        int result = 1;
        result = prime * result + ((this.email == null) ? 0 : this.email.hashCode());
        // 1231 and 1237 are the values that Boolean.hashCode uses for true and false.
        result = prime * result + (this.guest ? 1231 : 1237);
        result = prime * result + ((this.password == null) ? 0 : this.password.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        // Compares email, guest and password, the same fields that hashCode mixes, so equal
        // requests hash alike.
        SessionRequest other = (SessionRequest) obj;
        if (this.email == null)
        {
            if (other.email != null) return false;
        }
        else if (!this.email.equals(other.email))
        {
            return false;
        }
        if (this.guest != other.guest) return false;
        if (this.password == null)
        {
            if (other.password != null) return false;
        }
        else if (!this.password.equals(other.password))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Prints "***" in place of a set password so that logging the request does not reveal it;
        // a null password prints as null.
        return "SessionRequest [mEmail=" + this.email + ", mPassword=" + (this.password == null ? null : "***") + ", mIsGuest=" + this.guest + "]";
    }
}
