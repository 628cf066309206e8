/*
 * Holds the fields of one license as a mutable bean: identity and signature id, issuer and
 * licensee, product, platform, hardware limits (CPUs, cores, memory), license type, expiration and
 * a map of feature values. The constructor sets every string field except the signature id to an
 * empty string, and the expiration date starts at the time of construction. clone copies the date
 * and feature map so that the copy can be edited on its own. equals compares fields value by value
 * and passes both expiration dates through DateUtils.normalize first.
 */
package com.ralreza.license;

import com.ralreza.util.DateUtils;
import com.ralreza.util.DeepObjects;

import java.util.Date;
import java.util.EnumMap;
import java.util.Objects;

@com.ralreza.annotation.ManagedOperation
public final class License
    implements Cloneable
{
    /**
     * Also starts with IdType.NONE, no product, zero CPUs and an empty feature map. The signature
     * id and license type stay null, cores and max memory stay 0, and the expiration date keeps
     * its field initializer.
     */
    public License()
    {
        _id = "";
        _idType = IdType.NONE;
        _issuer = "";
        _licensee = "";
        _version = "";
        _product = null;
        _platform = "";
        _cpus = 0;
        _serialNumber = "";
        _features = new EnumMap<>(Feature.class);
    }


    public final String getId()
    {
        return _id;
    }


    public final void setId(String id)
    {
        _id = id;
    }


    /**
     * Returns the stored Date itself, so a caller that changes it changes this license.
     */
    public final Date getExpirationDate()
    {
        return _expirationDate;
    }


    /**
     * Stores the given Date as is; null is accepted, and clone then leaves the copy's date null
     * too.
     */
    public final void setExpirationDate(Date expirationDate)
    {
        _expirationDate = expirationDate;
    }


    public final String getIssuer()
    {
        return _issuer;
    }


    public final void setIssuer(String issuer)
    {
        _issuer = issuer;
    }


    public final String getLicensee()
    {
        return _licensee;
    }


    public final void setLicensee(String licensee)
    {
        _licensee = licensee;
    }


    public final String getVersion()
    {
        return _version;
    }


    public final void setVersion(String version)
    {
        _version = version;
    }


    public final Product getProduct()
    {
        return _product;
    }


    public final void setProduct(Product product)
    {
        _product = product;
    }


    public final int getCpus()
    {
        return _cpus;
    }


    public final void setCpus(int cpus)
    {
        _cpus = cpus;
    }


    public int getCores()
    {
        return _cores;
    }


    public void setCores(int cores)
    {
        _cores = cores;
    }


    /**
     * Returns the live map, not a copy, so edits through it change this license and what equals
     * compares.
     */
    public final EnumMap<Feature, String> getFeatures()
    {
        return _features;
    }


    /**
     * Stores the given map itself. A null map is kept as null, and clone then leaves the copy's
     * feature map null as well.
     */
    public final void setFeatures(EnumMap<Feature, String> features)
    {
        _features = features;
    }


    public final String getPlatform()
    {
        return _platform;
    }


    public final void setPlatform(String platform)
    {
        _platform = platform;
    }


    public final IdType getIdType()
    {
        return _idType;
    }


    public final void setIdType(IdType idType)
    {
        _idType = idType;
    }


    public final String getSerialNumber()
    {
        return _serialNumber;
    }


    public final void setSerialNumber(String serialNumber)
    {
        _serialNumber = serialNumber;
    }


    public String getSignatureId()
    {
        return _signatureId;
    }


    public void setSignatureId(String signatureId)
    {
        _signatureId = signatureId;
    }


    public LicenseType getLicenseType()
    {
        return _licenseType;
    }


    /**
     * True only for LicenseType.DR; a license whose type was never set (null) gives false.
     */
    public boolean useDrServer()
    {
        return (_licenseType == LicenseType.DR);
    }


    public void setLicenseType(LicenseType licenseType)
    {
        _licenseType = licenseType;
    }


    public long getMaxMemory()
    {
        return _maxMemory;
    }


    public void setMaxMemory(long maxMemory)
    {
        _maxMemory = maxMemory;
    }


    @Override
    public String toString()
    {
        // Null fields, such as an unset signature id or license type, are written as the text
        // null.
        StringBuilder sb = new StringBuilder();
        sb.append("License{");
        sb.append("_signatureId='").append(_signatureId).append('\'');
        sb.append(", _id='").append(_id).append('\'');
        sb.append(", _idType=").append(_idType);
        sb.append(", _licenseType='").append(_licenseType).append('\'');
        sb.append(", _expirationDate=").append(_expirationDate);
        sb.append(", _issuer='").append(_issuer).append('\'');
        sb.append(", _licensee='").append(_licensee).append('\'');
        sb.append(", _version='").append(_version).append('\'');
        sb.append(", _product=").append(_product);
        sb.append(", _platform='").append(_platform).append('\'');
        sb.append(", _cpus=").append(_cpus);
        sb.append(", _cores=").append(_cores);
        sb.append(", _maxMemory=").append(_maxMemory);
        sb.append(", _serialNumber='").append(_serialNumber).append('\'');
        sb.append(", _features=").append(_features);
        sb.append('}');
        return sb.toString();
    }


    /**
     * Returns a copy whose expiration date and feature map are copied as well.
     */
    @Override
    public final License clone()
    {
        try
        {
            // super.clone shares every field with this license. The date and feature map are then
            // replaced by copies because both are mutable and would otherwise be shared between
            // the two objects.
            License license = (License)super.clone();
            if (_expirationDate != null)
            {
                license.setExpirationDate((Date)_expirationDate.clone());
            }
            if (_features != null)
            {
                license.setFeatures(new EnumMap<>(_features));
            }
            return license;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot occur while the class implements Cloneable; it is wrapped unchecked so that
            // clone need not declare it.
            throw new IllegalStateException(e);
        }
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof License)
        {
            License license = (License)o;
            // Compares id, id type, normalized expiration date, issuer, version, product,
            // platform, license type, CPUs, cores, serial number and max memory through
            // DeepObjects, then the feature maps with Objects.equals, which counts two null maps
            // as equal. Licensee and signature id are not part of the comparison.
            return DeepObjects.deepEquals(_id, license._id) &&
                DeepObjects.deepEquals(_idType, license._idType) &&
                DeepObjects.deepEquals(DateUtils.normalize(_expirationDate), DateUtils.normalize(license._expirationDate)) &&
                DeepObjects.deepEquals(_issuer, license._issuer) &&
                DeepObjects.deepEquals(_version, license._version) &&
                DeepObjects.deepEquals(_product, license._product) &&
                DeepObjects.deepEquals(_platform, license._platform) &&
                DeepObjects.deepEquals(_licenseType, license._licenseType) &&
                DeepObjects.areEqual(_cpus, license._cpus) &&
                DeepObjects.areEqual(_cores, license._cores) &&
                DeepObjects.deepEquals(_serialNumber, license._serialNumber) &&
                DeepObjects.areEqual(_maxMemory, license._maxMemory) &&
                Objects.equals(_features, license._features);
        }
        return false;
    }


    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    private String _signatureId;

    private String _id;

    private IdType _idType;

    /**
     * Initialized to the current time when the object is created, so a new license has a non-null
     * date until setExpirationDate(null) is called.
     */
    private Date _expirationDate = new Date();

    private String _issuer;

    private String _licensee;

    private String _version;

    private Product _product;

    private String _platform;

    private int _cpus;

    private int _cores;

    private String _serialNumber;

    private EnumMap<Feature, String> _features;

    private LicenseType _licenseType;

    private long _maxMemory;
}
