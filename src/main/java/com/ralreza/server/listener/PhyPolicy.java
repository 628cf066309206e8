/*
 * Managed object holding physical link settings: auto-negotiation, speed and duplex, which default
 * to auto-negotiation at hundred megabit full duplex. toString renders these fields as a localized
 * label and getMedia renders them as a media string. equals and hashCode both use exactly these
 * three fields, so the two stay consistent.
 */
package com.ralreza.server.listener;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.network.Duplex;
import com.ralreza.server.network.Speed;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

@ObjectType(displayKey="PHY_TYPE")
public class PhyPolicy extends AbstractManagedObject {
	
	private boolean _autoNegotiate = true;
	private Speed _speed = Speed.HUNDRED;
	private Duplex _duplex = Duplex.FULL;
	
	
	public  final boolean isAutoNegotiate() {
		return _autoNegotiate;
	}
	
	public  final void setAutoNegotiate(boolean unattended) {
		this._autoNegotiate = unattended;
	}
	
	public  final Speed getSpeed() {
		return _speed;
	}
	
	public  final void setSpeed(Speed speed) {
		_speed = speed;
	}
	
	public  final Duplex getDuplex() {
		return _duplex;
	}
	
	public  final void setDuplex(Duplex duplex) {
		_duplex = duplex;
	}

	/**
	 * Overridden only to add XmlTransient, which keeps the reference name out of JAXB binding.
	 */
	@Override
    @XmlTransient
	public final String getReferenceName() {
		return super.getReferenceName();
	}
	
	@Override
    @XmlTransient
	public String getDisplayName() {
		return super.getDisplayName();
	}
	
	@Override
	public final String toString(){
		String string;
		// With auto-negotiation on, speed and duplex are left out of the label. Otherwise the
		// message is filled with the speed value and the duplex name, lowercased and then passed
		// to capitalize.
		if (isAutoNegotiate()) {
			string = ResourceBundleWrapper.LOGGING.getString("CI_PHY_AUTO_NEGO");
		} else {
			string = ResourceBundleWrapper.LOGGING.getString("CI_PHY", new String[]{ _speed.getValue(), StringUtils.capitalize(_duplex.name().toLowerCase())});
		}
		return string;
	}

	@Override
    public final boolean equals(Object obj) {
        boolean equals  = false;
    	if(obj instanceof PhyPolicy){
        	PhyPolicy policies      = (PhyPolicy)obj;
            equals 					= true;
            // Each field comparison is ANDed into the result, so any single mismatch makes it
            // false. A null or non-PhyPolicy argument never enters this block and yields false.
            equals 					&= DeepObjects.deepEquals(getSpeed(), policies.getSpeed());
            equals 					&= DeepObjects.areEqual(isAutoNegotiate(), policies.isAutoNegotiate());
            equals 					&= DeepObjects.deepEquals(getDuplex(), policies.getDuplex());
        }
        return equals;
	}

	@Override
    public int hashCode() {
		return Objects.hash(_autoNegotiate, _speed, _duplex);
	}
	
	@Override
    public PhyPolicy clone(){
		return (PhyPolicy) super.clone();
	}
	
	/**
	 * Return the media string
	 */
	public final String getMedia() {
		// e.g. '100baseTx-HD', or '<speed>baseT-FD' at ten megabit
		
		StringBuilder result = new StringBuilder();
		// Only TEN uses the speed's own value, and every other speed gets the fixed 100baseTx-
		// prefix, so the default settings produce 100baseTx-FD.
		if (Speed.TEN == _speed) {
			result.append(_speed.getValue());
			result.append("baseT-");
		} else {
			result.append("100");
			result.append("baseTx-");
		}
		
		if (Duplex.HALF == _duplex) {
			result.append("HD");
		} else {
			result.append("FD");
		}
		
		return result.toString();
	}
	
	/**
	 * Left empty, so no name is rejected.
	 */
	@Override
	protected void validateName(String name) { }
}
