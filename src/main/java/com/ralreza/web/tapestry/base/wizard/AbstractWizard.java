/*
 * Base for multi-step Tapestry wizard pages that create or modify a managed object. The page
 * activation context holds a reference name, a step and a conversation id; onActivate reads them
 * and onPassivate writes them back, so each request carries them. The object being edited and the
 * path of visited steps live in a conversation keyed by that id. The previous, success and goto
 * events move the current step and record the path. A submit on FINISH commits through the
 * subclass, then redirects to the list page and ends the conversation. The step model is rebuilt
 * at each render and kept in the session for later event requests.
 */
package com.ralreza.web.tapestry.base.wizard;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.commons.wizard.WizardModelUtil;
import com.ralreza.web.tapestry.commons.wizard.core.SimpleStepCommand;
import com.ralreza.web.tapestry.commons.wizard.core.State;
import com.ralreza.web.tapestry.commons.wizard.core.StateUtil;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.Summary;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;
import com.ralreza.web.tapestry.internal.Wizard;
import com.ralreza.web.tapestry.services.Conversations;

import java.io.IOException;
import java.util.List;

import org.apache.tapestry5.Block;
import org.apache.tapestry5.BlockNotFoundException;
import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.EventContext;
import org.apache.tapestry5.PersistenceConstants;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Response;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public abstract class AbstractWizard<T extends ManagedObject> implements Wizard<T> {
	public static final String WIZARD_CONVERSATION_PREFIX = "wiz";
	
	private String _managedObjectReferenceName;
	private Step _step;
	private String _conversationId;

	@Inject
	private Conversations<T> _conversations;
	@Inject
	private Response _response;
	@InjectComponent
	private Form _form;
	@InjectComponent
	private Zone _formZone;
	@Environmental
	@Property
	private ValidationTracker tracker;
	@Environmental
	private JavaScriptSupport _javaScriptSupport;
	/**
	 * Set at each activation from the number of activation context values.
	 */
	private State _state;
	/**
	 * Flash persistence keeps a commit failure only into the next request, where the ERROR step
	 * shows it.
	 */
	@Persist(PersistenceConstants.FLASH)
	private Exception _updateManagedObjectError;
	/**
	 * Built in setupRender and kept in the session because event handlers in later requests need
	 * it to compute paths and next steps.
	 */
	@Persist(PersistenceConstants.SESSION)
	@Property(write=false)
	private StepModel<T> stepModel;
	@Inject
	private ComponentResources _componentResources;



	@OnEvent(EventConstants.PREPARE)
	void onPrepare() {
		// When the subclass holds no object in this request, it is reloaded from the conversation,
		// or from storage if the conversation has none.
		if (getManagedObject() == null) {
			setManagedObject(restoreManagedObjectFromConversation());
		}
	}

	@OnEvent(EventConstants.ACTIVATE)
	protected void onActivate(EventContext eventContext) {
		try {
			int count = eventContext.getCount();
			_state = State.getStateFromInt(count);

			// The layouts read here match those onPassivate writes: three values for
			// MODIFY_CONTINUATION, one for MODIFY, two for NEW_CONTINUATION and none for NEW.
			switch (_state) {
				case MODIFY_CONTINUATION: {
					_managedObjectReferenceName = eventContext.get(String.class, 0);
					_step = eventContext.get(Step.class, 1);
					_conversationId = eventContext.get(String.class, 2);
					break;
				}
				case MODIFY:
					_managedObjectReferenceName = eventContext.get(String.class, 0);
					startConversation();
					break;
				case NEW_CONTINUATION:
					_step = eventContext.get(Step.class, 0);
					_conversationId = eventContext.get(String.class, 1);

					// A conversation that no longer yields an object, such as one already ended,
					// turns the flow into BAD_FLOW.
					if (_step != Step.BAD_FLOW) {
						T mo = restoreManagedObjectFromConversation();

						if (mo == null) {
							_step = Step.BAD_FLOW;
						}
					}
					break;
				case NEW:
					// A conversation starts only if no step has been set yet in this request.
					if (_step == null) {
						startConversation();
					}

					break;
				default:
					throw new IllegalStateException("Should not get here. count = " + count);
			}
		} catch (Exception e) {
			// A malformed context or an unexpected count shows the BAD_FLOW step instead of
			// failing the request.
			_step = Step.BAD_FLOW;
		}
	}

	/**
	 * @return the list of state parameters
	 */
	@OnEvent(EventConstants.PASSIVATE)
	Object[] onPassivate() {
		// The state is derived from which of the three fields are set, so the context written here
		// is the one onActivate reads next.
		State state = StateUtil.getStateFromContext(_managedObjectReferenceName, _step, _conversationId);
		Object[] context;

		switch (state) {
			case MODIFY_CONTINUATION:
				context = new Object[] { _managedObjectReferenceName, _step, _conversationId };
				break;
			case MODIFY:
				context = new Object[] { _managedObjectReferenceName };
				break;
			case NEW_CONTINUATION:
				context = new Object[] { _step, _conversationId };
				break;
			case NEW:
				context = new Object[] {};
				break;
			default:
				throw new IllegalStateException("Invalid State!");
		}

		return context;
	}

	protected void saveManagedObjectToConversation(T obj) {
		_conversations.saveObjectToConversation(_conversationId, obj);
	}

	protected void saveManagedObjectAndStepToConversation(T obj, Step step) {
		 _conversations.saveObjectAndStepToConversation(_conversationId, obj, step); 
	}
	
	protected void clearStepsFromConversation() {
		 _conversations.clearPathFromConversation(_conversationId); 
	}
	
	/**
	 * A stored object gets its path rebuilt from the start up to the step. A new object's
	 * conversation gets the step appended only when the partial path does not already contain it.
	 */
	protected void saveStepToConversation(Step step) {
		ManagedObjectStore<T> adaptor = getManagedObjectAdapter();
		T managedObject = null;

		try {
			managedObject = _managedObjectReferenceName == null ? null : adaptor.get(_managedObjectReferenceName);
		} catch (ManagerException e) {
			// A failed lookup is reported like a missing object.
		}
		// A missing object is recorded as a form error, but the step is still saved.
		if (_managedObjectReferenceName != null && managedObject == null) {
			String msg = ResourceBundleWrapper.WEBADMIN.getString("wizard.error.managedObjectDoesNotExist", _managedObjectReferenceName);
			tracker.recordError(msg);
		}

		if (ManagedObjectUtil.existsInRepository(managedObject)) {
			rebuildConversationFromStartToStep(managedObject, step); 
		} else {
			T mo = _conversations.restoreObjectFromConversation(_conversationId);

			List<Step> path = WizardModelUtil.createPartialPath(stepModel, mo, step);

			if (!path.contains(step)) {
				 _conversations.saveStepToConversation(_conversationId, step); 
			}
		}
	}

	protected void rebuildConversationFromStartToStep(T obj, Step step) {
		// The old path is cleared first so steps are not recorded twice when the path is rebuilt.
		clearStepsFromConversation(); 
		List<Step> curPath = WizardModelUtil.createPartialPath(stepModel, obj, step);
		for (Step s : curPath) {
			 _conversations.saveStepToConversation(_conversationId, s); 
		}
	}

	protected Step popStepFromConversation() {
		 return _conversations.popStep(_conversationId); 
	}

	/**
	 * If the conversation has no object but storage does, a fresh conversation replaces
	 * _conversationId, so the next passivation carries the new id.
	 */
	protected T restoreManagedObjectFromConversation() {
		T managedObject = _conversations.restoreObjectFromConversation(_conversationId);
		
		//If no object was found in the conversation
		//check the persistent storage
		if (managedObject == null) 
		{
			managedObject = getManagedObjectFromStorage();
			
			//If an object was found in storage, start a new conversation
			//and return the object
			if (managedObject != null)
			{
				_conversationId = _conversations.startConversation();
				saveManagedObjectToConversation(managedObject); 
			}
		}
		

		return managedObject;
	}

	protected void startConversation() {
		// The id must exist before the object is saved under it. If the object cannot be built,
		// the error goes to the form and the conversation stays without an object.
		this._conversationId = _conversations.startConversation();
		this._step = getFirstStep();
		try {
			saveManagedObjectToConversation(getOrCreateManagedObject()); 
		} catch (ValidationException ve) {
			String msg = ve.getMessage();

			tracker.recordError(msg);
		}
	}

	protected void endConversation() {
		_conversations.endConversation(_conversationId);
		// Discarding persistent field changes also drops the session-held step model.
		_componentResources.discardPersistentFieldChanges();
	}

	@OnEvent("previous")
	void onPrevious() {
		_step = popStepFromConversation();
	}

	@OnEvent("cancel")
	protected void onCancel()
	throws IOException {
		try {
			// The list link comes from a throwaway new object. If it cannot be created, the trace
			// is printed and the conversation still ends.
			_response.sendRedirect(this.getListLink());
		} catch (ValidationException e) {
			e.printStackTrace();
		}

		endConversation();
	}

	@OnEvent("success")
	void onSuccess() {
		T managedObject = getManagedObject();
		// The object and the current step are saved before advancing, so a later previous event
		// can pop back to this step.
		saveManagedObjectAndStepToConversation(managedObject, _step); 
		_step = stepModel.getNextStep(_step, managedObject);
	}

	@OnEvent("goto")
	void onGoTo(Step step) {
		saveStepToConversation(step); 
		_step = step;
	}

	@OnEvent("submit")
	void onSubmit() {
		// Only a submit on FINISH commits. A submit on ERROR just leaves the wizard.
		if (Step.FINISH == _step) {
			try {
				_updateManagedObjectError = null;
				updateManagedObjectAndExit();
			} catch (Exception e) {
				_updateManagedObjectError = e;
				// The failure is kept for the ERROR step, and the step is switched so that block
				// renders.
				_step = Step.ERROR;
			}
		} else if (Step.ERROR == _step) {
			exit();
		}
	}

	private ManagedObjectStore<T> getManagedObjectAdapter() {
		ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();

		return registry.getStore(getManagedObjectClass());
	}

	private T getOrCreateManagedObject()
	throws ValidationException {
		T result;

		if (_managedObjectReferenceName == null) {
			result = createManagedObject();
			// New objects get FIPS settings applied when the server runs in FIPS mode; stored
			// objects are used as loaded.
			if (FipsManager.getInstance().isFipsMode()) {
				configureFipsMode(result);
			}
		} else {
			result = getManagedObjectFromStorage();
		}

		setManagedObject(result);

		return result;
	}

	private T getManagedObjectFromStorage() {
		ManagedObjectStore<T> adapter = getManagedObjectAdapter();
		T result = null;

		try {
			result = _managedObjectReferenceName == null ? null : adapter.get(_managedObjectReferenceName);
		} catch (ManagerException e) {
			// A failed lookup is reported like a missing object.
		}
		// A reference name that finds no object, including a failed lookup, becomes a form error
		// and yields null.
		if (_managedObjectReferenceName != null && result == null) {
			String msg = ResourceBundleWrapper.WEBADMIN.getString("wizard.error.managedObjectDoesNotExist", _managedObjectReferenceName);
			tracker.recordError(msg);
		}

		return result;
	}

	public Step getStep() {
		return _step;
	}

	private void updateManagedObjectAndExit()
	throws Exception {
		// After the attempt, even a failed one, a stored object's reference name is kept so the
		// wizard can go on in a modify state.
		final T mo = getManagedObject();
		try {
			updateManagedObject(mo);
		} catch (Exception e) {
			updateManagedObjectReferenceNameIfExists(mo);
			throw e;
		}
		updateManagedObjectReferenceNameIfExists(mo);

		exit();
	}

	private void updateManagedObjectReferenceNameIfExists(final T mo) {
		if (ManagedObjectUtil.existsInRepository(mo)) {
			_managedObjectReferenceName = mo.getReferenceName();
		}
	}

	protected void exit() {
		try {
			// Exiting reuses cancel, which redirects to the list and ends the conversation. A
			// redirect IOException becomes a form error.
			onCancel();
		} catch (IOException e) {
			tracker.recordError(e.getLocalizedMessage());
		}
	}

	protected abstract void updateManagedObject(T object)
	throws Exception;

	/**
	 * Checks the input of the current step when its form is validated; a wizard that checks more
	 * than its fields' validators do overrides it.
	 */
	@OnEvent(value = EventConstants.VALIDATE, component = "form")
	public void validateStep() {
	}

	public State getState() {
		return _state;
	}

	public Exception getUpdateManagedObjectError() {
		return _updateManagedObjectError;
	}

	@SetupRender
	public void setupRender() {
		// The ERROR step is registered before the subclass steps, so every wizard has it.
		stepModel = new StepModel<T>(this);
		stepModel.add(new SimpleStepCommand<T>(Step.ERROR, Step.ERROR));
		
		registerSteps(stepModel);
	}

	
	public List<Summary> getSummaries()
	{
		SummaryModel summaryModel = new SummaryModel();
		registerSummaries(summaryModel);
	
		T managedObject = this.getManagedObject();
		List<Step> curPath = null;
		
		// A stored object shows the complete path, while a new object shows only the path up to
		// the current step.
		if (ManagedObjectUtil.existsInRepository(managedObject))
		{			
			curPath = WizardModelUtil.createCompletePath(stepModel, managedObject);
		}
		else
		{
			curPath = WizardModelUtil.createPartialPath(stepModel, managedObject, _step);
		}
	
		//Remove the Finish step to prevent it from
		//showing up on the summary page
		curPath.remove(Step.FINISH);
		
		return summaryModel.getSummaries(curPath);
	}

	
	public abstract void registerSummaries(SummaryModel summaryModel);

	
	public abstract void registerSteps(StepModel<T> stepModel);

	@Override
	public Step getFirstStep() {
		return Step.POLICY_NAME;
	}

	public abstract T getManagedObject();

	public Block getStepBlock() {
		Step step = getStep();
		Block result;

		try {
			// A step without a matching block renders the ERROR block, and the lookup failure
			// becomes the error shown there.
			result = _componentResources.getBlock(step.getBlockId());
		} catch (BlockNotFoundException e) {
			_updateManagedObjectError = e;
			result = _componentResources.getBlock(Step.ERROR.getBlockId()); 
		}

		return result;
	}

	public abstract T createManagedObject()
	throws ValidationException;

	protected abstract void configureFipsMode(T mo) throws ValidationException;

	public abstract Class<T> getManagedObjectClass();

	public abstract void setManagedObject(T managedObject);

	@Override
	public boolean isStepAllowed(Step s, T managedObject) {
		// By default every step is allowed for any object.
		return true;
	}

	public String getConversationId()
	{
		return _conversationId;
	}
	
	public String getListLink()
	throws ValidationException
	{
		return createManagedObject().getListLink();
	}
}
