/*
 * Holds a project's name, key and numeric source id, and converts them to and from an encoded map
 * under the keys "name", "project_key" and "manual_source_id", so toEncodedMap and loadFrom mirror
 * each other. Equality and hashing cover all three fields.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;

import java.util.Map;

public class Project implements Encodable
{
    private String name;
    private String projectKey;
    private long sourceId;

    public Project()
    {
    }

    @Override
    public final EncodedMap<String, Object> toEncodedMap()
    {
        EncodedMap<String, Object> map = new EncodedMap<String, Object>();

        map.put("name", this.name);
        map.put("project_key", this.projectKey);
        map.put("manual_source_id", this.sourceId);

        return map;
    }

    @Override
    public final void loadFrom(Map<String, Object> map)
    {
        this.name = (String)map.get("name");
        this.projectKey = (String)map.get("project_key");
        // The source id is read through EncodingUtils.getLong rather than by a direct cast like
        // the two string fields.
        this.sourceId = EncodingUtils.getLong(map,"manual_source_id");
    }

    @Override
    public int hashCode()
    {
        int prime = 31;
        int result = 1;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = prime * result + ((this.projectKey == null) ? 0 : this.projectKey.hashCode());
        // XORs the high and low halves of the id so both halves affect the hash; for example, id
        // 1L<<32 contributes 1 rather than 0.
        result = prime * result + (int) (this.sourceId ^ (this.sourceId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Project other = (Project) obj;
        // A null name equals only a null name, and projectKey follows the same rule below, just as
        // hashCode maps a null to 0.
        if (this.name == null)
        {
            if (other.name != null) return false;
        }
        else if (!this.name.equals(other.name)) return false;
        if (this.projectKey == null)
        {
            if (other.projectKey != null) return false;
        }
        else if (!this.projectKey.equals(other.projectKey)) return false;
        if (this.sourceId != other.sourceId) return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "Project [mSourceId=" + this.sourceId + ", mName=" + this.name + ", mProjectKey=" + this.projectKey + "]";
    }
}
