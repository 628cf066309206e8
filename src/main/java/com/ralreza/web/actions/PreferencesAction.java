/*
 * Shows and saves user preferences through Struts. `execute` runs `save` when the mapping
 * parameter is "save". It reloads the form from stored preferences only when no errors were
 * collected, then always fills the memory allocation panel and the dropdowns. `save` copies the
 * form into the preferences object kept under the key "UserPreferences", records a field error for
 * each rejected value, and persists only when no error was added. The memory panel compares the
 * JVM size now in use with the target size built from the stored allocation mode and flags a
 * reboot when they differ.
 */
package com.ralreza.web.actions;

import com.ralreza.server.AllocationMode;
import com.ralreza.server.HardwareSpec;
import com.ralreza.server.HardwareInfo;
import com.ralreza.server.UserPreferences;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.gdm.ManagedMachinePolicy;
import com.ralreza.server.prefs.SystemMemoryInfo;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.FileSizeInfo;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.PreferencesForm;

import java.io.IOException;
import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * User preferences
 */
public final class PreferencesAction extends Action
{
	/**
	 * Constructs a new instance.
	 */
	public PreferencesAction()
	{
		super();
	}

	/**
	 * Handles preferences requests.
	 * 
	 * @param mapping struts mapping
	 * @param form action form
	 * @param request http request
	 * @param response http response
	 * @return forward
	 * @throws Exception on error
	 */
	@Override
	public ActionForward execute(final ActionMapping mapping, final ActionForm form,
		final HttpServletRequest request, final HttpServletResponse response)
		throws Exception
	{
		PreferencesForm preferencesForm = (PreferencesForm)form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		// The command comes from the mapping's parameter, so one action class serves both the
		// display mapping and the save mapping.
		final String command = mapping.getParameter();

		if ("save".equals(command))
		{
			save(preferencesForm, errors, messages);

		}
		// The form is skipped here after a failed save, so the values the user typed stay on the
		// page next to their errors.
		if (errors.isEmpty())
		{
			populateForm(preferencesForm);
		}
		// The memory panel and dropdowns are read-only data, so they are refilled on every request
		// whatever the outcome of the save.
		populateMemoryAllocation(preferencesForm);
		preferencesForm.setTaskListGroupDropdown(TaskListGroupAction.getTaskListGroupDropdown());
		preferencesForm.setAgentDropdown(WebUtils.getDropdown(ManagedMachinePolicy.class));
		return WebUtils.findForward(request, mapping, errors);
	}

	/**
	 * Populates the form with the value of the preferences.
	 * 
	 * @param preferencesForm preferences form
	 */
	private void populateForm(final PreferencesForm preferencesForm)
	{
		UserPreferencesManager manager = UserPreferencesManager.getInstance();
		// The same fixed key "UserPreferences" is used by `populateMemoryAllocation` and `save`,
		// so all three methods work on the same stored preferences.
		UserPreferences userPreferences = manager.getUserPreferences("UserPreferences");
		String colorCode = userPreferences.getColorCode();

		preferencesForm.setProcessResponseDefault(userPreferences.isProcessResponseDefault());
		preferencesForm.setUseChunkingDefault(userPreferences.isUseChunkingDefault());
		preferencesForm.setUseResponseChunkingDefault(userPreferences.isUseResponseChunkingDefault());
		preferencesForm.setAdvancedXpath(userPreferences.isAdvancedXpath());
		preferencesForm.setAdvancedSignatureOptions(userPreferences.isAdvancedSignatureOptions());
		preferencesForm.setDnsCacheOverride(userPreferences.isDnsCacheOverride());
		preferencesForm.setRepeatableEncryption(userPreferences.isRepeatableEncryption());
		preferencesForm.setUseConstantIv(userPreferences.isUseConstantIv());
		preferencesForm.setEnableDomainLogFiltering(userPreferences.isEnableDomainLogFiltering());
		preferencesForm.setDefaultTaskListGroup(userPreferences.getDefaultTaskListGroup());
		preferencesForm.setMinPasswordLength(Integer.toString(userPreferences.getMinPasswordLength()));
		preferencesForm.setEnableNullCiphers(userPreferences.isEnableNullCiphers());
		// A stored color code counts as the user having chosen a color; an empty code turns the
		// choice off.
		preferencesForm.setColorChoice(!StringUtils.isEmpty(colorCode));
		preferencesForm.setMaxRequestUri(Integer.toString(userPreferences.getMaxRequestUriLength()));
		preferencesForm.setDefaultEncoding(userPreferences.getDefaultCharacterEncoding());
		preferencesForm.setColorCode(colorCode);
		// The ratio is stored as a fraction and shown as a percentage: 0.25 moves two places to 25
		// and is shown as "25". `intValue` truncates, so 0.255 is shown as 25.
		preferencesForm.setMaxThreadRatio(Integer.toString(
			BigDecimal.valueOf(userPreferences.getMaxThreadsPerPolicyRatio()).movePointRight(2).intValue()));
		preferencesForm.setDefaultAgent(userPreferences.getDefaultAgent());
		preferencesForm.setAgentRequired(userPreferences.isAgentRequired());
	}

	/**
	 * Populates the form with memory allocations data.
	 * 
	 * @param preferencesForm preferences form
	 */
	private void populateMemoryAllocation(
		PreferencesForm preferencesForm)
	{
		UserPreferencesManager manager = UserPreferencesManager.getInstance();
		UserPreferences userPreferences = manager.getUserPreferences("UserPreferences");
		AllocationMode allocationMode = userPreferences.getMemoryAllocationMode();
		preferencesForm.setMemoryAllocationMode(allocationMode.name());

		int maxJvmMemoryGB = userPreferences.getMaxJvmMemoryGB();
		preferencesForm.setMaxJvmMemoryGB(String.valueOf(maxJvmMemoryGB));

		// The value stays 0 when the ram disk directory is missing, is not the mount point, or the
		// size query fails; `createMemoryAllocation` then shows " - " for the ram disk.
		long ramDiskTotal = 0;
		try
		{
			// An `IOException` from the store query is ignored below, so the ram disk fields
			// simply stay unset.
			if (SystemUtil.ramDiskDir.exists())
			{
				FileSizeInfo fileSizeInfo = UserPreferencesManager.createSystemStore();
				preferencesForm.setRamDiskMounted(
					SystemUtil.ramDiskDir.getAbsolutePath().equals(fileSizeInfo.getMountPoint()));
				if (preferencesForm.getRamDiskMounted())
				{
					// Sizes are reported in kilobytes and converted to bytes, because
					// `createMemoryAllocation` and `formatSize` work in bytes.
					ramDiskTotal = BinaryDataUnit.KILOBYTES.toBytes(fileSizeInfo.getTotalKilobytes());
					preferencesForm.setRamDiskUsed(FileUtils2.formatSize(BinaryDataUnit.KILOBYTES.toBytes(fileSizeInfo.getUsedKilobytes())));
					preferencesForm.setRamDiskAvailable(FileUtils2.formatSize(BinaryDataUnit.KILOBYTES.toBytes(fileSizeInfo.getAvailableKilobytes())));
					preferencesForm.setRamDiskUsePercentage(fileSizeInfo.getUsePercentage());
				}
			}
		} 
		catch (IOException ioe) 
		{
			// ignore
		}

		// These measured totals feed the "current" breakdown; the machine total is also reused for
		// the target breakdown below.
		SystemMemoryInfo memoryInfo = UserPreferencesManager.createPrefsStore();
		long jvmCurrentTotal = memoryInfo.getJvmMemory();
		long machineTotal = memoryInfo.getTotalMemory();
		preferencesForm.setCurrentMemoryAllocation(
			createMemoryAllocation(jvmCurrentTotal, machineTotal, ramDiskTotal));

		// Calculate target memory allocation
		HardwareSpec hardwareSpec = new HardwareInfo().withMode(allocationMode)
			.withPhysicalBytes(machineTotal).withCustomSize(maxJvmMemoryGB).build();
		// The spec works out the target JVM and ram disk sizes in GB from the allocation mode, the
		// physical memory and the custom JVM size.
		int jvmGB = hardwareSpec.getJvmGb();
		
		// If jvm allocation is not consistent with jvm allocation settings, show need to reboot
		preferencesForm.setShowRebootNote(BinaryDataUnit.BYTES.toGigabytes(jvmCurrentTotal) != jvmGB);
		// The note appears when the running JVM size, in whole GB, differs from the target. For
		// example, with 8 GB running and a 12 GB target, the target panel is built with a 12 GB
		// JVM, the spec's ram disk size and the same machine total.
		if (preferencesForm.getShowRebootNote())
		{
			jvmCurrentTotal = BinaryDataUnit.GIGABYTES.toBytes(jvmGB);
			ramDiskTotal = BinaryDataUnit.GIGABYTES.toBytes(hardwareSpec.getRamGb());
			preferencesForm.setTargetMemoryAllocation(
				createMemoryAllocation(jvmCurrentTotal, machineTotal, ramDiskTotal));
		}
	}

	/**
	 * Creates a memory allocation breakdown; the OS share is what remains
	 * of the machine total after the ram disk and the jvm.
	 *
	 * @param jvmCurrentTotal jvm memory in bytes
	 * @param machineTotal machine memory in bytes
	 * @param ramDiskTotal ram disk size in bytes, 0 if none
	 * @return memory allocation
	 */
	public PreferencesForm.MemoryAllocation createMemoryAllocation(
		long jvmCurrentTotal, long machineTotal, long ramDiskTotal)
	{
		// The OS share is the remainder. For example, a 32 GB machine with an 8 GB ram disk and a
		// 12 GB JVM shows 12 GB for the OS.
		PreferencesForm.MemoryAllocation allocation = new PreferencesForm.MemoryAllocation();
		allocation.setJvm(FileUtils2.formatSize(jvmCurrentTotal));
		// A zero size means no ram disk is mounted, so a dash is shown instead of "0".
		allocation.setRamDiskSize(ramDiskTotal == 0 ? " - " : FileUtils2.formatSize(ramDiskTotal));
		allocation.setOs(FileUtils2.formatSize(machineTotal - ramDiskTotal - jvmCurrentTotal));
		allocation.setTotal(FileUtils2.formatSize(machineTotal));
		return allocation;
	}

	/**
	 * Saves the preferences.  Validates the data in the form and saves it.
	 * 
	 * @param preferencesForm preferences form
	 * @param errors errors
	 * @param messages messages
	 */
	private void save(final PreferencesForm preferencesForm, final ActionErrors errors,
		final ActionMessages messages)
	{
		UserPreferencesManager manager = UserPreferencesManager.getInstance();
		// The object returned here is changed through setters as each field is checked. It is
		// handed back to the manager only at the end, and only when no error was added.
		UserPreferences userPreferences = manager.getUserPreferences("UserPreferences");
		String colorCode = preferencesForm.getColorCode();

		userPreferences.setProcessResponseDefault(preferencesForm.isProcessResponseDefault());
		userPreferences.setUseChunkingDefault(preferencesForm.isUseChunkingDefault());
		userPreferences.setUseResponseChunkingDefault(preferencesForm.isUseResponseChunkingDefault());
		userPreferences.setAdvancedXpath(preferencesForm.isAdvancedXpath());
		userPreferences.setAdvancedSignatureOptions(preferencesForm.isAdvancedSignatureOptions());
		userPreferences.setDnsCacheOverride(preferencesForm.isDnsCacheOverride());
		userPreferences.setRepeatableEncryption(preferencesForm.isRepeatableEncryption());
		userPreferences.setUseConstantIv(preferencesForm.isUseConstantIv());
		userPreferences.setEnableDomainLogFiltering(preferencesForm.isEnableDomainLogFiltering());
		userPreferences.setDefaultTaskListGroup(preferencesForm.getDefaultTaskListGroup());
		userPreferences.setDefaultCharacterEncoding(preferencesForm.getDefaultEncoding());

		// The color code is stored before the check, so an empty code is kept even when the error
		// below is added.
		userPreferences.setColorCode(colorCode);
		if (preferencesForm.isColorChoice() && StringUtils.isEmpty(colorCode))
		{
			errors.add("colorPreference", new ActionMessage("userPrefs.colorMustBeSelected"));
		}

		// The minimum password length is read and checked only in FIPS mode; otherwise the stored
		// value is left unchanged.
		if (FipsManager.getInstance().isFipsMode())
		{
			try
			{
				userPreferences.setMinPasswordLength(
					Integer.parseInt(preferencesForm.getMinPasswordLength()));
				// The length is set before the check, so a value such as 4 is set and the error is
				// also added. Any parse failure is reported as a non-integer.
				if (userPreferences.getMinPasswordLength() < 6)
				{
					errors.add("minPasswordLength",
						new ActionMessage("userPrefs.minPwdError"));
				}
			} catch (Exception e)
			{
				errors.add("minPasswordLength", new ActionMessage("common.error.int"));
			}
		}
		userPreferences.setEnableNullCiphers(preferencesForm.isEnableNullCiphers());

		try
		{
			// Besides a parse failure, the setter can throw a `ValidationException`, and its
			// message becomes the field error.
			userPreferences.setMaxRequestUriLength(
				Integer.parseInt(preferencesForm.getMaxRequestUri()));
		} catch (NumberFormatException e)
		{
			errors.add("maxRequestUri", new ActionMessage("common.error.int"));
		} catch (ValidationException e)
		{
			WebUtils.addError(errors, "maxRequestUri", e);
		}

		try
		{
			// The form holds a percentage from 1 to 100, stored as a fraction: 25 becomes 0.25.
			// Zero, negative values and values over 100 are rejected.
			int maxThreadRatio = Integer.parseInt(preferencesForm.getMaxThreadRatio());
			if (maxThreadRatio <= 0 || maxThreadRatio > 100)
			{
				errors.add("maxThreadRatio",
					new ActionMessage("userPrefs.maxThreadRatioError"));
			}
			else
			{
				userPreferences.setMaxThreadsPerPolicyRatio((double)maxThreadRatio / 100);
			}
		} catch (Exception e)
		{
			errors.add("maxThreadRatio", new ActionMessage("common.error.int"));
		}

		String defaultAgent = preferencesForm.getDefaultAgent();
		
		// An empty agent clears the default. A non-empty one must name an existing managed machine
		// policy, or it is rejected and left unchanged.
		if (StringUtils.isEmpty(defaultAgent))
		{
			userPreferences.setDefaultAgent(defaultAgent);
		}
		else
		{
			GdmManager gdmManager = GdmManager.getInstance();
			ManagedMachinePolicy policy = gdmManager.getManagedMachinePolicy(defaultAgent);
			if (policy == null)
			{
				errors.add("defaultAgent", new ActionMessage("common.error.exist.struts",defaultAgent));
			}
			else
			{
				userPreferences.setDefaultAgent(defaultAgent);
			}
		}
		userPreferences.setAgentRequired(preferencesForm.isAgentRequired());

		// Memory allocation is stored only on an appliance; on other systems the submitted memory
		// fields are ignored.
		if (SystemUtil.isAppliance())
		{
			setMemoryAllocation(errors, userPreferences, preferencesForm.getMemoryAllocationMode(),
				preferencesForm.getMaxJvmMemoryGB());
		}

		// The preferences are persisted only when no error was collected. A failure while storing
		// them becomes a general error instead of the success message.
		if (errors.isEmpty())
		{
			try
			{
				manager.modifyUserPreferences(userPreferences);
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("userPrefs.saveSucceeded"));
			} catch (Exception e)
			{
				WebUtils.addError(errors, e);
			}
		}
	}

	/**
	 * Sets the memory allocation which is verified for correct data types and values.
	 *
	 * @param errors errors
	 * @param userPreferences user preferences
	 * @param allocationMode allocationMode
	 * @param jvmText max jvm in GB (for manual allocation)
	 */
	static void setMemoryAllocation(ActionErrors errors, UserPreferences userPreferences,
		String allocationMode, String jvmText)
	{
		// Static and package-visible, so other actions in this package can apply the same checks.
		// It writes its errors into the collection passed in.
		final String JVM_MEMORY_FIELD = "maxJvmMemoryGB";
		try
		{
			// An unknown mode name throws `IllegalArgumentException` and a null name throws
			// `NullPointerException`. Both are caught at the end and reported as an invalid
			// allocation mode.
			AllocationMode mode = AllocationMode.valueOf(allocationMode);
			// The mode is stored before the manual checks, so a manual mode is kept even if the
			// JVM size below is rejected.
			userPreferences.setMemoryAllocationMode(mode);

			// the rest of the panel is only considered when In Manual mode
			if (!mode.isManual())
			{
				return;
			}

			// The checks run in order (empty, then non-digits, then not positive), and each one
			// returns after adding its own error.
			if (StringUtils.isEmpty(jvmText))
			{
				errors.add(JVM_MEMORY_FIELD,
					new ActionMessage("common.error.required"));
				return;
			}
			if (!StringUtils.isSignedDigits(jvmText))
			{
				errors.add(JVM_MEMORY_FIELD,
					new ActionMessage("common.error.int"));
				return;
			}
			int jvmAllocation = Integer.parseInt(jvmText);
			if (jvmAllocation <= 0)
			{
				errors.add(JVM_MEMORY_FIELD,
					new ActionMessage("common.error.positiveInt"));
				return;
			}
			// memory in GB that must remain for the OS
			final int minOsGB = 4;
			// At least 4 GB must remain for the OS. On a 16 GB machine a 12 GB JVM is accepted and
			// 13 GB is rejected.
			if (jvmAllocation + minOsGB > UserPreferencesManager.createPrefsStore().getTotalMemoryGB())
			{
				errors.add(JVM_MEMORY_FIELD,
					new ActionMessage("userPrefs.invalid.maxJvmMemory", jvmText, minOsGB));
			}
			else
			{
				userPreferences.setMaxJvmMemoryGB(jvmAllocation);
				return;
			}
		}
		catch (IllegalArgumentException | NullPointerException e)
		{
			errors.add("memoryAllocationMode",
				new ActionMessage("userPrefs.invalid.memoryAllocationMode", allocationMode));
		}
	}
}
