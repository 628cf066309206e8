package com.ralreza.server.license;

import com.ralreza.license.LicenseLease;
import com.ralreza.util.StringUtils;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the lease a licence server answers with: a JSON object with the start and the end of the
 * lease ("leaseStartTime", "leaseExpiration": milliseconds since the epoch or ISO-8601 instants)
 * and, when the answer carries one, the signed licence ("license", Base64).
 */
final class LeaseParser
{
    private LeaseParser()
    {
    }

    static LicenseLease parse(byte[] response) throws JSONException
    {
        JSONObject json = new JSONObject(StringUtils.newStringUtf8(response));
        LicenseLease lease = new LicenseLease();
        lease.setLeaseStartTime(readTime(json, "leaseStartTime"));
        lease.setLeaseExpiration(readTime(json, "leaseExpiration"));
        String license = json.optString("license", "");
        if (!license.isEmpty())
        {
            try
            {
                lease.setBytes(Base64.getDecoder().decode(license));
            }
            catch (IllegalArgumentException e)
            {
                throw new JSONException("The license of the lease is not Base64: " + e.getMessage());
            }
        }
        return lease;
    }

    private static long readTime(JSONObject json, String key) throws JSONException
    {
        Object value = json.get(key);
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        try
        {
            return Instant.parse(value.toString()).toEpochMilli();
        }
        catch (DateTimeParseException e)
        {
            throw new JSONException("Not a time in " + key + ": " + value);
        }
    }
}
