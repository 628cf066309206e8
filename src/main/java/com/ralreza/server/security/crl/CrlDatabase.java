/*
 * Persists CrlCacheEntry objects as text rows. Certificates and CRLs are DER-encoded and then
 * Base64-encoded into string columns, and an X.509 CertificateFactory decodes them again on load.
 * Each method takes a connection from the pool of the given DatabasePolicy and returns it in a
 * finally block, so a failed statement never keeps the connection. storeCrl deletes before it
 * inserts, which keeps at most one row per policy name and key while only this class writes.
 * loadCrl and loadCrls share one select that differs only in the key filter.
 */
package com.ralreza.server.security.crl;

import com.ralreza.server.database.ConnectionPool;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.StatementRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * Keeps CRL cache entries in the "crls" table of a database, one row per policy and cache key,
 * so that the servers sharing the database share the fetched CRLs.
 */
public final class CrlDatabase {

    private static final String TABLE = "crls";

    /**
     * The order is fixed: select reads results by index 1 to 5 in this order, and the insert puts
     * policyName first, so its values shift to 2 to 6.
     */
    private static final String COLUMNS =
            "crlKey, distributionPoint, subjectCertificate, issuerCertificate, crls";

    /**
     * Writes an entry, replacing the row stored under its policy and key.
     */
    public void storeCrl(final CrlCacheEntry entry, final DatabasePolicy policy)
            throws SQLException, GeneralSecurityException, IOException {
        final String table = StatementRunner.qualifyName(policy, TABLE);
        final ConnectionPool pool = DatabaseManager.getInstance().getConnectionPool(policy);
        // Taken before the try, so a failure to get a connection leaves nothing to release.
        final Connection connection = pool.getConnection();
        try {
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM " + table + " WHERE policyName = ? AND crlKey = ?")) {
                delete.setString(1, entry.getPolicyName());
                delete.setString(2, entry.getKey());
                // The row count is not checked; the first store for a key deletes nothing.
                delete.executeUpdate();
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + table + " (policyName, " + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)")) {
                insert.setString(1, entry.getPolicyName());
                insert.setString(2, entry.getKey());
                insert.setString(3, entry.getDistributionPoint());
                // Both certificates must be non-null, since their encodings are read here.
                insert.setString(4, encode(entry.getSubjectCertificate().getEncoded()));
                insert.setString(5, encode(entry.getIssuerCertificate().getEncoded()));
                // All CRLs share one column as their DER encodings laid end to end.
                insert.setString(6, encode(encodeCrls(entry.getCrls())));
                insert.executeUpdate();
            }
        } finally {
            pool.releaseConnection(connection);
        }
    }

    /**
     * @return the entry stored under the policy and key, or {@code null}
     */
    public CrlCacheEntry loadCrl(final String policyName, final String key, final DatabasePolicy policy)
            throws SQLException, GeneralSecurityException {
        final List<CrlCacheEntry> entries = select(policyName, key, policy);
        // When several rows match, the first one returned is taken; the SELECT has no ORDER BY.
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * @return all entries stored under the policy
     */
    public Collection<CrlCacheEntry> loadCrls(final String policyName, final DatabasePolicy policy)
            throws SQLException, GeneralSecurityException {
        // A null key drops the crlKey condition, so every row of the policy is read.
        return select(policyName, null, policy);
    }

    /**
     * Deletes all entries stored under the policy.
     */
    public void deleteCrls(final String policyName, final DatabasePolicy policy) throws SQLException {
        final String table = StatementRunner.qualifyName(policy, TABLE);
        final ConnectionPool pool = DatabaseManager.getInstance().getConnectionPool(policy);
        final Connection connection = pool.getConnection();
        try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM " + table + " WHERE policyName = ?")) {
            delete.setString(1, policyName);
            delete.executeUpdate();
        } finally {
            pool.releaseConnection(connection);
        }
    }

    private List<CrlCacheEntry> select(final String policyName, final String key, final DatabasePolicy policy)
            throws SQLException, GeneralSecurityException {
        final String table = StatementRunner.qualifyName(policy, TABLE);
        final String sql = "SELECT " + COLUMNS + " FROM " + table + " WHERE policyName = ?"
                + (key == null ? "" : " AND crlKey = ?");
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        final List<CrlCacheEntry> entries = new ArrayList<>();
        final ConnectionPool pool = DatabaseManager.getInstance().getConnectionPool(policy);
        final Connection connection = pool.getConnection();
        try (PreparedStatement select = connection.prepareStatement(sql)) {
            select.setString(1, policyName);
            if (key != null) {
                select.setString(2, key);
            }
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    final X509Certificate subject = (X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(decode(rows.getString(3))));
                    final X509Certificate issuer = (X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(decode(rows.getString(4))));
                    final Collection<CRL> crls = new ArrayList<>(
                            factory.generateCRLs(new ByteArrayInputStream(decode(rows.getString(5)))));
                    // The key and distribution point come from the row, and the policy name from
                    // the argument, which the WHERE clause made equal.
                    entries.add(new CrlCacheEntry(crls, subject, issuer, rows.getString(1), rows.getString(2),
                            policyName));
                }
            }
        } finally {
            pool.releaseConnection(connection);
        }
        return entries;
    }

    private static byte[] encodeCrls(final Collection<CRL> crls) throws GeneralSecurityException, IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final CRL crl : crls) {
            // Every CRL must be an X509CRL because of this cast.
            out.write(((X509CRL) crl).getEncoded());
        }
        return out.toByteArray();
    }

    private static String encode(final byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] decode(final String text) {
        return Base64.getDecoder().decode(text);
    }
}
