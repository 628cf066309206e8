/*
 * Backs the single backup configuration page. The configuration comes from the backup manager
 * rather than being constructed, so the page is never in create mode and saving returns to itself.
 * setupRender copies the stored values into form fields and masks a stored password with a marker.
 * saveInternal copies the fields back and validates the password pair, the schedule read from the
 * scheduler component and, when backups are enabled, the chosen backup policy. Test saves first
 * and runs a configuration backup only when that save raised no errors and the configuration is
 * enabled.
 */
package com.ralreza.web.tapestry.pages.system.configuration;

import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.repository.BackupConfiguration;
import com.ralreza.server.repository.BackupConfigurationStore;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.server.repository.BackupTask;
import com.ralreza.server.repository.Interval;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.web.Action;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;
import com.ralreza.web.tapestry.components.FsScheduler;
import com.ralreza.web.tapestry.data.ResourceMessage;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.Property;

/**
 * This represents the backup configuration page.
 */
public final class BackupConfig extends AbstractPolicyPage<BackupConfiguration> {

   /**
    * Holds HIDDEN_PASSWORD when a password is already stored; saveInternal reads that marker as
    * unchanged.
    */
   @Property
   private String configFilePassword;

   @Property
   private String configFilePasswordConfirm;

   /**
    * Inverse of the configuration's alwaysBackup flag.
    */
   @Property
   private boolean _onlyChanges;

   /**
    * Names of the available backup policies, sorted naturally in setupRender.
    */
   @Property
   private String[] _backupPolicies;

   @Property
   private String interval;

   @Property
   private String days;

   @Property
   private String time;

   /**
    * Scheduler component bound to the time field; saveInternal reads the interval and days from
    * it.
    */
   @InjectComponent("time")
   private FsScheduler _fsScheduler;

   /**
    * {@inheritDoc}
    */
   @Override
   public ManagedObjectStore<BackupConfiguration> getAdapter() {
      return new BackupConfigurationStore();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Object getSaveForward() {
      return BackupConfig.class;
   }

   @Override
   public void saveInternal(BackupConfiguration object) {
      object.setAlwaysBackup(!_onlyChanges);
      // The password is processed only when either field differs from the marker, so an untouched
      // form keeps the stored password. For example, both fields HIDDEN_PASSWORD are skipped,
      // "secret1"/"secret1" is length-checked and set, and ""/"x" gives a required error on the
      // first field only.
      if (isUserEnteredPassword(configFilePassword) || isUserEnteredPassword(configFilePasswordConfirm)) {
         if (StringUtils.isBlank(configFilePassword)) {
            this.addError("configFilePassword", "common.error.required");
            if (StringUtils.isBlank(configFilePasswordConfirm)) {
               this.addError("configFilePasswordConfirm", "common.error.required");
            }
         } else if (!DeepObjects.deepEquals(configFilePassword, configFilePasswordConfirm)) {
            this.addError("configFilePasswordConfirm", "common.error.confirmPasswordWrong");
         } else {
            // Length errors are recorded against configFilePassword; the value is still assigned
            // on the next line.
            validateLength(configFilePassword, 6, 128);
            object.setConfigFilePassword(configFilePassword);
         }
      }

      try {
         // validate runs first, so a scheduler error skips setting time, interval and days, and
         // the message is shown on the time field.
         _fsScheduler.validate();
         object.setTime(time);
         Interval iv = _fsScheduler.getIntervalValue();
         object.setInterval(iv);
         object.setDays(_fsScheduler.getDayValues(iv));
      } catch (ValidationException e) {
         this.addError("time", "common.msg", e.getMessage());
      }

      // A policy name is required only when backups are enabled, and it must name an existing
      // backup policy.
      if (object.isEnabled()) {
         final BackupManager backupManager = BackupManager.getInstance();
         final String policyName = object.getBackupPolicyName();
         if (StringUtils.isEmpty(policyName)) {
            this.addError("backupPolicyName", "common.error.required");
         } else if (backupManager.getBackupPolicy(policyName) == null) {
            this.addError("backupPolicyName", "system.configuration.backup.error.invalidBackupPolicy");
         }
      }
   }

   /**
    * Any value other than the exact marker counts as user input.
    */
   private final boolean isUserEnteredPassword(String p) {
      return !DeepObjects.deepEquals("HIDDEN_PASSWORD", p);
   }

   @Override
   public void test() {
      // save() validates and persists first; errorsIsEmpty then decides whether the test may go
      // ahead.
      save();
      if (this.errorsIsEmpty()) {
         if (this.getManagedObject().isEnabled()) {
            try {
               BackupTask.createConfigBackup();
               addMessage("system.configuration.backup.test.succeeded");
            } catch (Exception e) {
               // Backup failures are logged and reported as a global error with the exception
               // text.
               WebUtils.log(e);
               this.addError("global", new ResourceMessage("system.configuration.backup.test.failed", e.getMessage()));
            }
         } else {
            this.addError("global", "system.configuration.backup.test.policyNotEnabled");
         }
      }
   }

   private final void validateLength(String s, int minLen, int maxLen) {
      // A null value counts as length 0. With limits 6 and 128, "abc" gives valueTooShort with
      // "6", and a 129-character value gives valueTooLong with "128".
      int len = s == null ? 0 : s.length();
      if (len < minLen) {
         this.addError("configFilePassword", new ResourceMessage("system.configuration.backup.valueTooShort", Integer.toString(minLen)));
      } else if (len > maxLen) {
         this.addError("configFilePassword", new ResourceMessage("system.configuration.backup.valueTooLong", Integer.toString(maxLen)));
      }
   }

   /**
    * The page has nothing to clear.
    */
   @Override
   public void clear() {

   }

   @Override
   public boolean isNewPolicy() {
      // The configuration always exists through the backup manager, so the page never offers
      // create mode.
      return false;
   }

   @Override
   protected final void setupRender() {
      super.setupRender();
      final BackupConfiguration config = getBackupConfiguration();
      this.time = config.getTime();
      // When errors are pending, a blank stored time is left blank instead of being defaulted to
      // 00:00.
      if (this.errorsIsEmpty() && StringUtils.isBlank(time)) {
         time = "00:00";
      }
      String pw = config.getConfigFilePassword();
      // A stored password is never sent to the form; both fields get the marker instead.
      if (!StringUtils.isBlank(pw)) {
         this.configFilePassword = "HIDDEN_PASSWORD";
         this.configFilePasswordConfirm = "HIDDEN_PASSWORD";
      }
      this._onlyChanges = !config.isAlwaysBackup();
      this._backupPolicies = BackupManager.getInstance().getBackupPolicyNames();
      this.interval = config.getInterval().toString();
      this.days = StringUtils.join(config.getDays(), ",");
      // Sorts in place the array returned by the manager.
      Arrays.sort(_backupPolicies, NaturalOrderComparator.NATURAL);
   }

   /**
    * Convenience method to obtain a correctly typed <code>BackupConfiguration</code> instance from the managed object.
    * @return
    *       The page's backup configuration instance.
    */
   public final BackupConfiguration getBackupConfiguration() {
      return this.getManagedObject();
   }

   /**
    * Event handler for "Test" submits.
    */
   public void onSelectedFromTest() {
      this.setSelectedAction(Action.TEST);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public BackupConfiguration createNewManagedObject() {
      // The page edits the manager's one configuration instead of constructing a new object.
      return BackupManager.getInstance().getBackupConfiguration();
   }
}
