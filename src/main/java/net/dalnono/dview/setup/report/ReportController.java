/*
 * Drives the report setup screen: the constructor builds the views, loads the camera, device and
 * POS lists, then calls reload to list the reports and show one. Each saved report is cached in
 * rghReport; for the one on screen, sShown holds its name and oShownValues a snapshot of the view
 * values, so comparing a fresh read against that snapshot reveals unsaved edits. actionPerformed
 * dispatches the views' commands, calls the model for add, delete, rename and save, and reload
 * refills the list afterwards.
 */
package net.dalnono.dview.setup.report;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import net.dalnono.dview.error.BackendException;

/**
 * Builds the report setup screen, loads it from the backend through the ReportModel, and carries
 * out the action commands of its views.
 */
public class ReportController
implements ActionListener
{
	private Logger oLogger;
	private ReportModel oModel;
	private ReportView oView;
	private ListView oListView;
	private DigitalInputView oDigitalInputView;
	private CameraView oCameraView;
	private PosCheckboxView oPosView;
	private EmailView oEmailView;
	private MiscView oMiscView;
	private SaveButtonView oSaveButtonView;

	/** Saved reports by name, and the input count of each device */
	private Map<String,Map<String,Object>> rghReport = new HashMap<String,Map<String,Object>>();
	private Map<String,Integer> rghNumInput = new HashMap<String,Integer>();
	/** The report the views show, and their values right after it was shown */
	private String sShown;
	private Map<String,Object> oShownValues;
	/**
	 * Cleared at the start of save and set again only when the server accepts; change-report reads
	 * it after promptSave.
	 */
	private boolean fSaved;

	public ReportController(String sSess)
	{
		oLogger = Logger.getLogger(getClass().getName());
		oModel = new ReportModel();
		oModel.setSession(sSess);

		oView = new ReportView();
		oListView = new ListView();
		oDigitalInputView = new DigitalInputView();
		oCameraView = new CameraView();
		oPosView = new PosCheckboxView();
		oEmailView = new EmailView();
		oMiscView = new MiscView();
		oSaveButtonView = new SaveButtonView();
		oView.addListView(oListView);
		oView.addTypeView(new TypeView());
		oView.addTypeSummaryView(new TypeSummaryView());
		oView.addTypePosView(new TypeJWSAlertView());
		oView.addTypePosAlertView(new TypePosAlertView());
		oView.addDigitalInputView(oDigitalInputView);
		oView.addCameraView(oCameraView);
		oView.addPosView(oPosView);
		oView.addScheduleView(new ScheduleView());
		oView.addScheduleSummaryView(new ScheduleSummaryView());
		oView.addEmailView(oEmailView);
		oView.addMiscView(oMiscView);
		oView.addSaveButtonView(oSaveButtonView);

		oListView.addActionListener(this);
		oDigitalInputView.addActionListener(this);
		oSaveButtonView.addActionListener(this);

		// One failing call skips the lists after it, but the reports are still loaded by reload
		// below.
		try {
			Object[] rgoCamera = oModel.getCameras();
			String[] rgsCamera = new String[rgoCamera.length];
			for( int ix=0; ix<rgoCamera.length; ix++ ){
				rgsCamera[ix] = (String)((Map<?,?>)rgoCamera[ix]).get("sName");
			}
			oCameraView.setNumcams(rgsCamera.length, rgsCamera);

			Object[] rgoDevice = oModel.getDevices();
			String[] rgsDevice = new String[rgoDevice.length];
			for( int ix=0; ix<rgoDevice.length; ix++ ){
				Map<?,?> oDevice = (Map<?,?>)rgoDevice[ix];
				rgsDevice[ix] = (String)oDevice.get("sName");
				// Kept by device name so showNumInput can look the count up later; two devices
				// with one name keep the later count.
				rghNumInput.put(rgsDevice[ix], (Integer)oDevice.get("bNumInput"));
			}
			oDigitalInputView.setDeviceList(rgsDevice);

			oPosView.setPosList(oModel.getPosList());
		} catch (BackendException e) {
			tell("Could not load the cameras, devices and POS terminals.", e);
		}
		reload(null);
	}

	public ReportView getView()
	{
		return oView;
	}

	/**
	 * Loads the reports again, selects sSelect (the first report when it is not listed) and
	 * shows it. Returns false when the backend cannot be reached.
	 */
	@SuppressWarnings("unchecked")
	private boolean reload(String sSelect)
	{
		Object[] rgoReport;
		try {
			rgoReport = oModel.getReports();
		} catch (BackendException e) {
			tell("Could not load the reports.", e);
			return false;
		}
		// Cleared first so reports deleted or renamed on the server drop out of the cache.
		rghReport.clear();
		String[] rgsName = new String[rgoReport.length];
		for( int ix=0; ix<rgoReport.length; ix++ ){
			Map<String,Object> oReport = (Map<String,Object>)rgoReport[ix];
			rgsName[ix] = (String)oReport.get("sName");
			rghReport.put(rgsName[ix], oReport);
		}
		// The listener is off while the list is refilled, so the selection changes fire no
		// change-report that would compare against the old report; show is called directly
		// instead.
		oListView.removeActionListener(this);
		oListView.setReportList(rgsName);
		if( sSelect != null ) oListView.setReport(sSelect);
		oListView.addActionListener(this);
		show(oListView.getReport());
		return true;
	}

	/**
	 * Fills the views from the saved report, or resets and disables them when there is none.
	 */
	private void show(String sName)
	{
		// A null name or one not in the cache resets and disables the views; with sShown then
		// null, change-report skips the prompt.
		Map<String,Object> oReport = (sName == null) ? null : rghReport.get(sName);
		sShown = (oReport == null) ? null : sName;
		if( oReport == null ){
			reset();
			setEnabled(false);
			oShownValues = null;
			return;
		}
		setEnabled(true);
		String sDevice = (String)oReport.get("sDevice");
		// The device and its input count go in before setInput, so the input view knows how many
		// inputs there are.
		oDigitalInputView.setDevice(sDevice);
		showNumInput();
		oDigitalInputView.setInput((String)oReport.get("sInput"));
		oCameraView.setCameras((String)oReport.get("sCamera"));
		oPosView.setPos((String)oReport.get("sPos"));
		oEmailView.setEmail1((String)oReport.get("sEmail1"));
		oEmailView.setEmail2((String)oReport.get("sEmail2"));
		oEmailView.setEmail3((String)oReport.get("sEmail3"));
		oEmailView.setMinimalText((Boolean)oReport.get("fMinimalText"));
		oMiscView.setKeep((Integer)oReport.get("bKeep"));
		oMiscView.setDelay((Integer)oReport.get("bDelay"));
		// The snapshot is read back from the views, not taken from oReport, so both sides of the
		// later comparison pass through the same getters.
		oShownValues = read();
	}

	/**
	 * Sets the input count of the chosen device
	 */
	private void showNumInput()
	{
		Integer bNumInput = rghNumInput.get(oDigitalInputView.getDevice());
		// A device missing from the map, or none chosen, gets 0 inputs.
		oDigitalInputView.setNumInput(bNumInput == null ? 0 : bNumInput);
	}

	/**
	 * The values the views show, as a report struct. Throws NumberFormatException for a Keep that
	 * is not a whole number.
	 */
	private Map<String,Object> read()
	{
		Map<String,Object> oReport = new HashMap<String,Object>();
		oReport.put("sName", sShown);
		oReport.put("sDevice", oDigitalInputView.getDevice());
		oReport.put("sInput", oDigitalInputView.getInput());
		oReport.put("sCamera", oCameraView.getCameras());
		oReport.put("sPos", oPosView.getPos());
		oReport.put("sEmail1", oEmailView.getEmail1());
		oReport.put("sEmail2", oEmailView.getEmail2());
		oReport.put("sEmail3", oEmailView.getEmail3());
		oReport.put("fMinimalText", oEmailView.checkIsMinimalText());
		oReport.put("bKeep", oMiscView.getKeep());
		oReport.put("bDelay", oMiscView.getDelay());
		return oReport;
	}

	private boolean isChanged()
	{
		try {
			return !read().equals(oShownValues);
		} catch (NumberFormatException e) {
			// An unreadable Keep counts as changed, so leaving the report prompts instead of
			// dropping the entry.
			return true;
		}
	}

	private void reset()
	{
		oDigitalInputView.reset();
		oCameraView.reset();
		oPosView.reset();
		oEmailView.reset();
		oMiscView.reset();
	}

	private void setEnabled(boolean fEnable)
	{
		// ListView keeps New usable when it is disabled
		oListView.setEnabled(fEnable);
		oDigitalInputView.setEnabled(fEnable);
		oCameraView.setEnabled(fEnable);
		oPosView.setEnabled(fEnable);
		oEmailView.setEnabled(fEnable);
		oMiscView.setEnabled(fEnable);
		oSaveButtonView.setEnabled(fEnable);
	}

	private void save()
	{
		// Cleared first so every early return below leaves it false.
		fSaved = false;
		Map<String,Object> oReport;
		try {
			oReport = read();
		} catch (NumberFormatException e) {
			tell("Keep must be a whole number.", null);
			return;
		}
		try {
			// A false reply means the server refused the report, as opposed to a failed call.
			if( !oModel.saveReport(oReport) ){
				tell("The report could not be saved.", null);
				return;
			}
		} catch (BackendException e) {
			tell("The report could not be saved.", e);
			return;
		}
		fSaved = true;
		// Cache and snapshot take the values just sent, so Restore and change detection use them
		// without reloading from the server.
		rghReport.put(sShown, oReport);
		oShownValues = oReport;
	}

	private void tell(String sMsg, Exception e)
	{
		if( e != null ) oLogger.log(Level.WARNING, sMsg, e);
		// getTopLevelAncestor is null while the view is not yet in a window, as during the
		// constructor's loading.
		JOptionPane.showMessageDialog(oView.getTopLevelAncestor(), sMsg, "Reports", JOptionPane.ERROR_MESSAGE);
	}

	public void actionPerformed(ActionEvent evt)
	{
		// Default only resets the views and Restore refills them from the cached report, both
		// without a server call; nothing reaches the server until Save.
		String sCommand = evt.getActionCommand();
		try {
			if( sCommand.equals("change-report") ){
				String sName = oListView.getReport();
				// Prompts only when leaving a different report with unsaved edits; re-selecting
				// the same name or having nothing shown goes straight to show.
				if( sShown != null && !sShown.equals(sName) && isChanged() ){
					// Save or Restore applies to the report being left
					fSaved = true;
					// fSaved was set true just above, so only a save() run during this prompt that
					// fails holds the user here; any answer that saves nothing lets the switch go
					// on.
					oSaveButtonView.promptSave();
					if( !fSaved ){
						// The list already shows the new name, so it is put back to sShown with
						// the listener off to avoid a second change-report.
						oListView.removeActionListener(this);
						oListView.setReport(sShown);
						oListView.addActionListener(this);
						return;
					}
				}
				show(sName);
			}
			else if( sCommand.equals("new") ) oListView.promptNew();
			else if( sCommand.equals("delete") ) oListView.promptDelete();
			else if( sCommand.equals("rename") ) oListView.promptRename();
			else if( sCommand.equals("do-new") ){
				String sName = oListView.getNew();
				if( oModel.addReport(sName) ) reload(sName);
				else tell("A report named \"" + sName + "\" cannot be added.", null);
			}
			else if( sCommand.equals("do-delete") ){
				// After deleting the shown report, reload(null) shows whichever report the
				// refilled list selects.
				if( oModel.deleteReport(sShown) ) reload(null);
				else tell("The report could not be deleted.", null);
			}
			else if( sCommand.equals("do-rename") ){
				String sName = oListView.getRename();
				if( oModel.renameReport(sShown, sName) ) reload(sName);
				else tell("The report cannot be renamed to \"" + sName + "\".", null);
			}
			else if( sCommand.equals("change-device") ) showNumInput();
			else if( sCommand.equals("command-default") ) reset();
			else if( sCommand.equals("command-restore") ) show(sShown);
			else if( sCommand.equals("command-save") ) save();
		} catch (BackendException e) {
			// Covers add, delete and rename; save and reload report their own failures.
			tell("The server could not carry out the request.", e);
		}
	}
}
