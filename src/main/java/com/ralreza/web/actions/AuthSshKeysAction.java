/*
 * Supplies the keys that can be authorized for SSH login: the keys that have no private part.
 */
package com.ralreza.web.actions;

import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.Pair;
import com.ralreza.web.WebUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.Action;

/**
 * Action of the authorized SSH keys.
 */
public class AuthSshKeysAction extends Action {

	/**
	 * @return the SSH public keys (keys without a private part) as (reference name, display name)
	 *         pairs, sorted by display name
	 */
	public static List<Pair<String, String>> getSshPublicKeyDropdown() {
		List<SshKey> publicKeys = new ArrayList<SshKey>();
		for (SshKey key : SshKeyManager.getInstance().getSshKeys()) {
			// Keys with a private part are left out, so only public keys reach the drop-down.
			if (!key.isPrivate()) {
				publicKeys.add(key);
			}
		}
		List<Pair<String, String>> list = WebUtils.getDropdown(publicKeys.toArray(new SshKey[0]));
		// Sorted by the pair's second element, the display name, unlike lists that sort by
		// reference name.
		WebUtils.sortByProperty(list, Pair.class, "second", true);
		return list;
	}
}
