/*
 * Collects and checks the input for generating a PGP key: key name, labels, user name, email,
 * algorithm, key size, an expiration date or never-expires, a comment and a passphrase with
 * confirmation. The constructor seeds a default expiration and the fixed algorithm and size
 * choices. validate checks the fields in turn, adding at most one error per field, and blanks both
 * passphrases when anything failed. getISOExpirationDate converts the stored date afterwards and
 * relies on validate having accepted it, since both parse with the same default-locale short date
 * format.
 */
package com.ralreza.web.forms;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.DateUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class PgpKeyGenerationForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	private String _keyName;
	private String _labels;
	private String _userName;
	private String _email;
	private String _algorithm;
	private int _size;
	private boolean _neverExpires;
	private String _comment;
	private String _expiration;
	private String _passphrase;
	private String _confirmPassphrase;
	private List<String> _algorithmDropdown;
	private List<Integer> _sizeDropdown;

	public PgpKeyGenerationForm() {
		// Default expiration is one calendar year after construction, written in the default
		// locale's short date style so validate and getISOExpirationDate can parse it back with
		// the same format.
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		now.add(Calendar.YEAR, 1);
		_expiration = DateFormat.getDateInstance(DateFormat.SHORT).format(now.getTime());

		_algorithmDropdown = new ArrayList<String>();
		// These are offered choices only; validate never checks _algorithm or _size against them,
		// and _size stays 0 until set.
		_algorithmDropdown.add("DH/DSS");
		_algorithmDropdown.add("RSA");

		_sizeDropdown = new ArrayList<Integer>();
		_sizeDropdown.add(1024);
		_sizeDropdown.add(1536);
		_sizeDropdown.add(2048);
		_sizeDropdown.add(4096);
	}

	public String getKeyName() {
		return _keyName;
	}

	public void setKeyName(String keyName) {
		// Key name, user name, email and expiration pass through StringUtils.trimToNull in their
		// setters, and validate's emptiness checks run on that stored result.
		_keyName = StringUtils.trimToNull(keyName);
	}

	public String getLabels() {
		return _labels;
	}

	public void setLabels(String labels) {
		_labels = labels;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = StringUtils.trimToNull(userName);
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = StringUtils.trimToNull(email);
	}

	public String getAlgorithm() {
		return _algorithm;
	}

	public void setAlgorithm(String algorithm) {
		_algorithm = algorithm;
	}

	public int getSize() {
		return _size;
	}

	public void setSize(int size) {
		_size = size;
	}

	public boolean isNeverExpires() {
		return _neverExpires;
	}

	public void setNeverExpires(boolean neverExpires) {
		_neverExpires = neverExpires;
	}

	public String getExpiration() {
		return _expiration;
	}

	public void setExpiration(String expiration) {
		_expiration = StringUtils.trimToNull(expiration);
	}

	/**
	 * Parses _expiration in the default-locale short format and returns the ISO form from
	 * DateUtils; a parse failure is logged at finer level and rethrown as ValidationException. It
	 * never looks at neverExpires, so the caller decides from that flag whether to call it.
	 */
	public String getISOExpirationDate() throws ValidationException {
		try {
			Date date = DateFormat.getDateInstance(DateFormat.SHORT).parse(_expiration);
			return DateUtils.formatIsoDate(date);
		} catch (ParseException e) {
			logger.finer("Can't parse expiration date '" + _expiration + "'. You shouldn't be seeing this because validation should catch it first.");
			throw new ValidationException(e);
		}
	}

	public String getPassphrase() {
		return _passphrase;
	}

	public void setPassphrase(String passphrase) {
		_passphrase = passphrase;
	}

	public String getConfirmPassphrase() {
		return _confirmPassphrase;
	}

	public void setConfirmPassphrase(String passphrase) {
		_confirmPassphrase = passphrase;
	}

	public List<String> getAlgorithmDropdown() {
		return _algorithmDropdown;
	}

	public void setAlgorithmDropdown(List<String> algorithmDropdown) {
		_algorithmDropdown = algorithmDropdown;
	}

	public List<Integer> getSizeDropdown() {
		return _sizeDropdown;
	}

	public void setSizeDropdown(List<Integer> sizeDropdown) {
		_sizeDropdown = sizeDropdown;
	}

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only neverExpires is reset because an unchecked box sends no parameter and would
		// otherwise keep an earlier true; other fields keep their values until the request
		// overwrites them.
		_neverExpires = false;
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// New errors join the collection WebUtils.getOrCreateErrors returns for this request, and
		// the emptiness test at the end looks at that whole collection.
		ActionErrors errors = WebUtils.getOrCreateErrors(request);

		// Checks stop at the first failure, so one message per field: a 3-character name gets the
		// 5 to 32 length error, while a 6-character name with a space passes length and gets
		// invalidCharacters.
		if (StringUtils.isEmpty(_keyName)) {
			errors.add("keyName", new ActionMessage("common.error.required"));
		} else if (_keyName.length() < 5 || _keyName.length() > 32) {
			errors.add("keyName", new ActionMessage("common.error.length", 5, 32));
		} else if (!_keyName.matches("[a-zA-Z0-9_-]+")) {
			errors.add("keyName", new ActionMessage("common.error.invalidCharacters"));
		}

		if (StringUtils.isEmpty(_userName)) {
			errors.add("userName", new ActionMessage("common.error.required"));
		} else if (_userName.length() < 5 || _userName.length() > 255) {
			errors.add("userName", new ActionMessage("common.error.length", 5, 255));
		}

		if (StringUtils.isEmpty(_email)) {
			errors.add("email", new ActionMessage("common.error.required"));
		} else if (!AddressValidator.isValidEmailAddress(_email)) {
			errors.add("email", new ActionMessage("common.error.emailFormat"));
		}

		if (!_neverExpires) {
			if (StringUtils.isEmpty(_expiration)) {
				errors.add("expiration", new ActionMessage("common.error.required"));
			} else {
				try {
					Date date = DateFormat.getDateInstance(DateFormat.SHORT).parse(_expiration);
					Calendar expiration = Calendar.getInstance();
					expiration.setTime(date);
					// Tomorrow is cut to midnight and a parsed short date has no time part, so
					// tomorrow's date is accepted while today's date falls before the cut-off and
					// is rejected as expiring too soon.
					Calendar tomorrow = Calendar.getInstance();
					tomorrow.setTime(new Date());
					tomorrow.add(Calendar.DAY_OF_MONTH, 1);
					tomorrow.set(Calendar.HOUR_OF_DAY, 0);
					tomorrow.set(Calendar.MINUTE, 0);
					tomorrow.set(Calendar.SECOND, 0);
					tomorrow.set(Calendar.MILLISECOND, 0);
					if (expiration.before(tomorrow)) {
						errors.add("expiration", new ActionMessage("pgpKeyGeneration.error.expiresTooSoon"));
					}
				} catch (ParseException e) {
					errors.add("expiration", new ActionMessage("common.error.dateFormat"));
				}
			}
		}

		if (StringUtils.isEmpty(_passphrase)) {
			errors.add("passphrase", new ActionMessage("common.error.required"));
		} else if (_passphrase.length() < 6 || _passphrase.length() > 256) {
			errors.add("passphrase", new ActionMessage("common.error.length", 6, 256));
		} else if (!_passphrase.equals(_confirmPassphrase)) {
			errors.add("confirmPassphrase", new ActionMessage("pgpKeyGeneration.error.confirmPassphrase"));
		}

		// An error on any field triggers this, not only a passphrase problem, so both passphrases
		// must be typed again after every failed submit.
		if (!errors.isEmpty()) {
			// Clear sensitive fields
			_passphrase = null;
			_confirmPassphrase = null;
		}

		return errors;
	}
}
