/*
 * Builds the admin menu tree for the current session and puts it on the Struts form, and also
 * exposes the same tree as a flat map keyed by id. The execute method calls populateForm, which
 * calls getMenuGroups. That method builds eight fixed groups, and each group gathers sub menu
 * groups from MenuManager through getSubMenuGroup. getSubMenuGroup filters each menu either by a
 * role policy or by the menu's own canShow check, using the AccessManager's current session and
 * domain. getPolicyMenus walks the same filtered tree and registers group ids, sub group ids and
 * menu names in one namespace, rejecting duplicates.
 */
package com.ralreza.web.actions;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.server.security.access.RolePolicy;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.MenuForm;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.menus.MenuManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to provide all the menus that can be associated with a role policy.
 *
 */
public class MenuAction extends Action {

    public final static TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
    /**
     * Prepare the menu action form.
     *
     * @param mapping  The action mapping for this menu action.
     * @param form     The form associated with this menu action.
     * @param request  The servlet request.
     * @param response The servlet response to be used.
     *
     * @return The consequent forward.
     *
     * @throws Exception If anything goes wrong.
     */
    public final ActionForward execute(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
      throws Exception
    {
        // The mapping must bind a MenuForm to this action; any other form type fails here with a
        // ClassCastException.
        MenuForm menuForm = (MenuForm)form;

        // Get the current errors.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        // Now the form should be populated properly.
        populateForm(menuForm);

        // Compose our consequent forward.
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Populates the form for display.
     *
     * @param form The form to be populated.
     */
    private static void populateForm(MenuForm form) {
        // The groups are rebuilt on every request from the current session, so the form never
        // carries menus computed for a different user or domain.
        form.setMenuGroups(getMenuGroups());
    }

    /**
     * Groups are built and added in a fixed order, which becomes both the display order and the
     * order getPolicyMenus walks. Every call consults the current session, so the result depends
     * on who is asking.
     */
    public static final List<MenuForm.MenuGroup> getMenuGroups() {
        List<MenuForm.MenuGroup> groups = new ArrayList<>();

        add(groups, getGeneralMenu());
        add(groups, getDiagnosticsMenu());
        add(groups, getGatewayMenu());
        add(groups, getResourcesMenu());
        add(groups, getIdpMenu());
        add(groups, getAccessMenu());
        add(groups, getSystemMenu());
        add(groups, getPartnerMenu());

        return groups;
    }

    /**
     * Groups that MenuGroup.isEmpty reports as empty are dropped, so the returned list may hold
     * fewer than eight groups.
     */
    private static void add(List<MenuForm.MenuGroup> groups, MenuForm.MenuGroup group) {
        // If the group is empty, don't include it.
        if (group.isEmpty()) {
            return;
        }

        groups.add(group);
    }

    private static MenuForm.MenuGroup getGeneralMenu() {
        List<MenuForm.SubMenuGroup> subMenuGroups = new ArrayList<>();

        subMenuGroups.add(getSubMenuGroup("company", "menu.company", MenuManager.getInstance().getGeneralMenu()));

        // The group id and the message key for its label are separate arguments, so renaming a
        // label key does not change the id that getPolicyMenus registers.
        return new MenuForm.MenuGroup("general", WebUtils.lookupMessage("menu.general"), subMenuGroups);
    }

    private static MenuForm.MenuGroup getDiagnosticsMenu() {
        List<MenuForm.SubMenuGroup> subMenuGroups = new ArrayList<>();

        MenuManager menuManager = MenuManager.getInstance();
        subMenuGroups.add(getSubMenuGroup("monitoring", "menu.monitoring", menuManager.getMonitoringMenu()));
        subMenuGroups.add(getSubMenuGroup("logging", "menu.logging", menuManager.getLoggingMenu()));

        return new MenuForm.MenuGroup("diagnostics", WebUtils.lookupMessage("menu.diagnostics"), subMenuGroups);
    }

    /**
     * Seven sub groups are added here in the listed order. Each sub group id must stay unique
     * across the whole tree, because getPolicyMenus throws on any repeated id.
     */
    private static MenuForm.MenuGroup getGatewayMenu() {
        List<MenuForm.SubMenuGroup> subMenuGroups = new ArrayList<>();

        MenuManager menuManager = MenuManager.getInstance();
        subMenuGroups.add(getSubMenuGroup("networkPolicies", "menu.network.policies", menuManager.getNetworkPolicyMenu()));
        subMenuGroups.add(getSubMenuGroup("wsdl", "menu.wsdl.policies", menuManager.getWsdlPoliciesMenu()));
        subMenuGroups.add(getSubMenuGroup("contentPolicies", "menu.content.policies", menuManager.getContentPoliciesMenu()));
        subMenuGroups.add(getSubMenuGroup("identityProviders", "menu.identity.providers", menuManager.getIdentityProvidersMenu()));
        subMenuGroups.add(getSubMenuGroup("tasks", "menu.task.policies", menuManager.getTaskPoliciesMenu()));
        subMenuGroups.add(getSubMenuGroup("redirect", "menu.redirect.policies", menuManager.getRedirectPoliciesMenu()));
        subMenuGroups.add(getSubMenuGroup("requestFilter", "menu.requestFilter.policies", menuManager.getRequestFilterPoliciesMenu()));

        return new MenuForm.MenuGroup("gateway", WebUtils.lookupMessage("menu.gateway"), subMenuGroups);
    }

    private static MenuForm.MenuGroup getResourcesMenu() {
        List<MenuForm.SubMenuGroup> subMenuGroups = new ArrayList<>();

        MenuManager menuManager = MenuManager.getInstance();
        subMenuGroups.add(getSubMenuGroup("pki", "menu.key.management", menuManager.getPkiMenu()));
        subMenuGroups.add(getSubMenuGroup("security", "menu.security", menuManager.getSecurityPoliciesMenu()));
        subMenuGroups.add(getSubMenuGroup("resourcePolicies", "menu.resource.policies", menuManager.getResourcePoliciesMenu()));
        subMenuGroups.add(getSubMenuGroup("waf", "menu.waf", menuManager.getWafPoliciesMenu()));

        return new MenuForm.MenuGroup("resources", WebUtils.lookupMessage("menu.resources"), subMenuGroups);
    }

    private static MenuForm.MenuGroup getIdpMenu() {
        List<MenuForm.SubMenuGroup> subMenuGroups = new ArrayList<>();

        MenuManager menuManager = MenuManager.getInstance();

        subMenuGroups.add(getSubMenuGroup("idpBlocking", "menu.idp.blocking", menuManager.getIdpBlockingMenu()));
        subMenuGroups.add(getSubMenuGroup("idpPolicies", "menu.idp.policies", menuManager.getIdpPoliciesMenu()));

        return new MenuForm.MenuGroup("idp", WebUtils.lookupMessage("menu.idp"), subMenuGroups);
    }

    private static MenuForm.MenuGroup getAccessMenu() {
        List<MenuForm.SubMenuGroup> subMenuGroups = new ArrayList<>();

        MenuManager menuManager = MenuManager.getInstance();
        subMenuGroups.add(getSubMenuGroup("runtimeAccess", "menu.runtime.access", menuManager.getRuntimeAccessMenu()));
        subMenuGroups.add(getSubMenuGroup("adminAccess", "menu.admin.access", menuManager.getAdminAccessMenu()));
        subMenuGroups.add(getSubMenuGroup("userPolicies", "menu.user.policies", menuManager.getUserPoliciesMenu()));

        return new MenuForm.MenuGroup("access", WebUtils.lookupMessage("menu.access"), subMenuGroups);
    }

    private static MenuForm.MenuGroup getSystemMenu() {
        List<MenuForm.SubMenuGroup> subMenuGroups = new ArrayList<>();

        MenuManager menuManager = MenuManager.getInstance();
        subMenuGroups.add(getSubMenuGroup("settings", "menu.settings", menuManager.getSystemSettingsMenu()));
        subMenuGroups.add(getSubMenuGroup("config", "menu.configuration.management", menuManager.getConfigurationMenu()));

        // The id is "systemConfig" while the label key is "menu.system"; only the id takes part in
        // duplicate checking.
        return new MenuForm.MenuGroup("systemConfig", WebUtils.lookupMessage("menu.system"), subMenuGroups);
    }

    private static MenuForm.MenuGroup getPartnerMenu() {
        List<MenuForm.SubMenuGroup> subMenuGroups = new ArrayList<>();

        // The sub group id is "sub-partners" rather than "partners". The group below already uses
        // "partners", and getPolicyMenus puts group ids and sub group ids in one map, so reusing
        // it would throw IllegalArgumentException.
        subMenuGroups.add(getSubMenuGroup("sub-partners", "menu.partners", MenuManager.getInstance().getPartnerMenu()));

        return new MenuForm.MenuGroup("partners", WebUtils.lookupMessage("menu.partners"), subMenuGroups);
    }

    /**
     * Turns raw Menu objects into form menus, keeping only those the current session may see. The
     * access check is repeated for every sub group, so one menu tree can mix results if the
     * session's policies change mid-build.
     */
    private static MenuForm.SubMenuGroup getSubMenuGroup(String id, String idLabel, Menu[] menus) {
        // Build up the menus options used for this sub menu group.
        List<MenuForm.Menu> menuForms = new ArrayList<>();

        // Check to see if the user is enforced by role policy.
        AccessManager accessManager = AccessManager.getInstance();
        // A current session with a user is required; every sub group reads both the session and
        // the domain policy derived from it.
        SessionContext sessionContext = accessManager.getCurrentSession();
        AccessUser accessUser = sessionContext.getUser();

        // Check to see if the active domain is restricted by role.
        DomainPolicy domainPolicy = accessManager.getDomainPolicy(sessionContext.getDomainName());

        // The individual user's setting overrules the domain policy, if set.
        RolePolicy rolePolicy = null;
        // Role policy mode is on if either the user or the domain restricts menus. For example,
        // user false and domain true gives 1, and the role name comes from the domain policy. If
        // the user restricts, the user's reference name wins, even when the domain also restricts.
        int accessBasedOnRolePolicy = (accessUser.isRestrictMenus() ||
                                       domainPolicy.isRestrictMenus()) ? 1 : 0;
        if (accessBasedOnRolePolicy != 0) {
            // Role policy applies.
            String name = (accessUser.isRestrictMenus() ?
                    accessUser.getRolePolicyReferenceName():
                    domainPolicy.getRolePolicyReferenceName());
            // The role policy is looked up once per sub group and then reused for each menu in the
            // loop below.
            rolePolicy = accessManager.getRolePolicy(name);
        }

        for (Menu menu : menus) {
            // The managed object classes become the menu's policy types. An empty set yields a
            // zero-length array, which later keeps the menu out of getPolicyMenus.
            Class[] policyTypes = menu.getManagedObjectClassSet().toArray(new Class[]{});

            if (accessBasedOnRolePolicy != 0) {
                // In role policy mode only hasAccess decides; the menu's own canShow is not
                // consulted at all.
                if (rolePolicy.hasAccess(menu)) {
                    menuForms.add(new MenuForm.Menu(menu.getName(), menu.getUrlPath(), policyTypes));
                }
            } else {
                // No role policy, so check the menu itself.
                if (menu.canShow()) {
                    // Without a role policy, visibility rests entirely on the menu's canShow
                    // result.
                    menuForms.add(new MenuForm.Menu(menu.getName(), menu.getUrlPath(), policyTypes));
                }
            }
        }

        // Create the sub menu group containing all the menus.
        return new MenuForm.SubMenuGroup(id, WebUtils.lookupMessage(idLabel), menuForms);
    }

    /**
     * Returns the policy menus grouped by their respective menu or group id.
     *
     * @return The policy menus.
     */
    public static Map<String, ?> getPolicyMenus() {
        // One map holds all three kinds of key (group ids, sub group ids and menu names), so a
        // clash between any two kinds is treated as a duplicate.
        Map<String, Object> menuIds = new HashMap<>();

        // Add all the groups, group ids, and menu ids.
        for (MenuForm.MenuGroup group : getMenuGroups()) {
            String menuId = group.getId();
            // A repeated group id stops the whole build with IllegalArgumentException rather than
            // overwriting the earlier entry.
            if (menuIds.containsKey(menuId)) {
                throw new IllegalArgumentException("Duplicate id: " + menuId);
            }
            menuIds.put(menuId, group);

            // Add all the sub menu groups.
            for (MenuForm.SubMenuGroup subMenuGroup : group.getSubMenuGroups()) {
                addMenuId(menuIds, subMenuGroup.getId(), subMenuGroup);

                // Add all the menus.
                for (MenuForm.Menu menu : subMenuGroup.getMenus()) {
                    // Only menus with at least one policy type are registered. Two menus without
                    // policy types may share a name without triggering the duplicate check.
                    if (menu.getPolicyTypes().length > 0) {
                        addMenuId(menuIds, menu.getName(), menu);
                    }
                }
            }
        }

        // The map reflects only the menus visible to the current session, since it is built from
        // the same filtered tree as the form.
        return menuIds;
    }

    /**
     * Throws on a collision with any earlier key, including group ids, so a menu named like a
     * group id also fails.
     */
    private static void addMenuId(Map<String, Object> ids, String menuId, Object menu) {
        if (ids.containsKey(menuId)) {
            throw new IllegalArgumentException("Duplicate sub menu id: " + menuId);
        }
        ids.put(menuId, menu);
    }
}
