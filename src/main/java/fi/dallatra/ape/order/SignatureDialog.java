/*
 * Runs a full-screen signing dialog for one ordered waste product in one of three modes chosen by
 * `type`: 1 and 3 also take a printed name prefilled from the product's form, and 2 hides the name
 * fields. The constructor finds the views, wires the clear, cancel and info buttons, and shows the
 * dialog. The info button opens a second dialog that loads the form's producer, possessor,
 * receiver, driver and waste fields, checks them on save and writes them back, and can print them
 * as a receipt. `saveSigning` turns the canvas into JPEG Base64 strings kept in the form, and for
 * type 2 may also send one through the comm layer. `loadSigning` puts the session's driver signing
 * back on the canvas; both methods read fields that only the constructor sets, so they work only
 * after it has run.
 */
package fi.dallatra.ape.order;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.util.ApeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Keeps the views found in the signing layout as public fields, plus the type, the product and an
 * application context that the save and load methods read after construction.
 */
public class SignatureDialog {

	/*
	 * Yleiset komponentit kuittaukseen
	 */
	public Dialog dialog;										// Kuittausdialogi
	public TextView title;										// Kuittausdialogin otsikkoteksti
	public CustomSignature signatureView;						// Allekirjoituskomponentti
	/**
	 * A single slot that saveSigning fills with the current canvas bitmap and then passes to
	 * saveImage on each save.
	 */
	public Bitmap[] bitmap;				 						// Sigantuurikuvan tallennuspaikka
	public Button clear;										// Allekirjoituksen tyhjennysnappi 
	public Button ok;											// Allekirjoituksen tallennusnappi
	public Button cancel;										// Kuittausdialogin peruutusnappi
	
	/*
	 * EXTRA-komponentit tuottajan ja vastaanottajan kuittaukseen (luvataan jatkaa, vaikka allekirjoitusta ei ole)
	 */
	public TextView printNameLabel;								// Nimen kirjoituksen etiketti
	public EditText printNameEdit;								// Nimen kirjoituksen kenttä
	/**
	 * Assigned once in the constructor; its click handler builds the whole info dialog anew on
	 * every press.
	 */
	private final Button infoButton;							// Jätteen tuottajan ja vastaanottajan lisätietojen nappi

	
	/*
	 * Muuttujat monipuolista kuittaustoiminnollisuutta varten
	 */
	public int type;											// 1: tuottaja, 2: kuljettaja, 3: vastaanottaja
	/**
	 * The form reached through getForm() is written directly by the info dialog's save button and
	 * by saveSigning, so every holder of this same product object sees those changes.
	 */
	public OrderProduct product;								// Tilatun tuotteen tiedot 
	/**
	 * Holds the application context rather than the one passed in; only loadSigning reads it, for
	 * its comm lookups.
	 */
	private final Context context;								// Context-olio
	

	/**
	 * Builds, wires and shows the dialog in one call. lastMassUnloaded is used only by the info
	 * dialog, as the shown and printed amount when the product's delivery amount is not above
	 * zero.
	 */
	public SignatureDialog(final OrderProduct product, final int type, final Context context, final double lastMassUnloaded) {
		// The anonymous listeners below refer to the context parameter, which shadows this field,
		// so the info dialog and the toasts are built on the caller's context and not on the
		// application one.
		this.context = context.getApplicationContext();
		this.type = type;
		this.product = product;
		
		/*
		 * Kuittausdialogin määrittely
		 */
		dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.dialog_waste_signing);
		// Back presses and outside taps do not close the dialog; the cancel button or code that
		// holds the public dialog field has to close it.
		dialog.setCancelable(false);	
		title = (TextView) dialog.findViewById(R.id.textView11);
		signatureView = (CustomSignature) dialog.findViewById(R.id.signature_view);
		// One element, empty until saveSigning stores the canvas bitmap in index 0.
		bitmap = new Bitmap[1];
		clear = (Button) dialog.findViewById(R.id.dialog_waste_product_unload_clear_signing);
		// ok gets no click listener in this constructor, unlike clear and cancel.
		ok = (Button) dialog.findViewById(R.id.dialog_waste_product_unload_save_signing);
		cancel = (Button) dialog.findViewById(R.id.dialog_waste_product_unload_cancel_signing);
		printNameLabel = (TextView) dialog.findViewById(R.id.dialog_waste_product_unload_print_name_label);
		printNameEdit = (EditText) dialog.findViewById(R.id.dialog_waste_product_unload_print_name);
		infoButton = (Button) dialog.findViewById(R.id.dialog_waste_product_info_button);
		
		
		/*
		 * Kuittausdialogin määrittely riippuen onko kyseessä kuljettajan, tuottajan vai vastaanottajan kuittaus
		 */
		if(type == 2) {
			// INVISIBLE keeps the layout space of the name row, so the signature area stays where
			// it is for the type 2 layout.
			printNameLabel.setVisibility(View.INVISIBLE);
			printNameEdit.setVisibility(View.INVISIBLE);
		} else if(type == 1) {
			// Type 1 prefills the printed name with the producer name already stored on the form.
			printNameEdit.setText(product.getForm().getProducerName());
		} else if(type == 3) {
			
			// Type 3 prefills the printed name with the receiver contact, and a null contact
			// becomes an empty field. Any other type value leaves the name field as the layout
			// defines it.
			if(product.getForm().getReceiverContact() != null) {
				printNameEdit.setText(product.getForm().getReceiverContact());
			} else {
				printNameEdit.setText("");
			}
		}
		

		/*
		 * Määritellään tyhjennysnapin toiminnallisuus
		 */
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the canvas is cleared; the printed name field and the form keep their
				// values.
				signatureView.clearCanvas();
			}
		});

		
		/*
		 * Määritellään peruutusnapin toiminnallisuus
		 */
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes the dialog without calling saveSigning, so nothing is written to the
				// form.
				dialog.cancel();
			}
		});
		
		
		/*
		 * Määritellään info-napin toiminnallisuus
		 */
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Logs the current mode at the highest log level each time the info dialog opens.
				Log.wtf("possessor", "type: " + type);
				
				// A new dialog is built on every press, so its fields are reloaded from the form
				// each time and edits left in a cancelled one are lost.
				final Dialog wasteFormInfoDialog = new Dialog(context);
				wasteFormInfoDialog.setTitle(context.getString(R.string.waste_info));
				wasteFormInfoDialog.setContentView(R.layout.dialog_waste_form_info);
				wasteFormInfoDialog.setCancelable(true);
				// Sizes the info dialog relative to the screen, through the app's own helper.
				ApeUtil.setDialogSizeByScreen(context, wasteFormInfoDialog, true);
				
				final EditText producerName = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView50));
				final EditText producerAddress = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView51));
				final EditText producerZipCity = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView52));
				final EditText producerPhoneEdit = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView53));
				final EditText producerContact = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView54));
			
				
				
				// The four label views below are only relabelled, by the two latitude checks;
				// their text is never read back.
				TextView placeInfo = ((TextView) wasteFormInfoDialog.findViewById(R.id.textView29));
				TextView addressInfo = ((TextView) wasteFormInfoDialog.findViewById(R.id.textView30));
				TextView placeInfoEnd = ((TextView) wasteFormInfoDialog.findViewById(R.id.textView40));
				TextView addressInfoEnd = ((TextView) wasteFormInfoDialog.findViewById(R.id.textView41));
				
				
				// A start latitude above zero (say 60.17) swaps the start labels. The save check
				// below then no longer demands the producer address and zip/city, because it tests
				// the latitude against zero.
				if(product.getForm().getStartLatitude() > 0) {
					placeInfo.setText(context.getString(R.string.starting_place));
					addressInfo.setText(context.getString(R.string.zip_code_and_city));
				}
				
				final EditText producerBusinessIdEdit = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView97));
				// Once the form holds a non-blank producer signing, the producer fields are
				// disabled. Save still copies their current text back, which is then the unchanged
				// prefilled text.
				if(product.getForm().getProducerSigning() != null && !product.getForm().getProducerSigning().trim().isEmpty()) {
				
				producerName.setEnabled(false);
				producerAddress.setEnabled(false);
				producerZipCity.setEnabled(false);
				producerPhoneEdit.setEnabled(false);
				producerContact.setEnabled(false);
				producerBusinessIdEdit.setEnabled(false);
				
				}
				
				// Possessor fields are never disabled, whatever signings the form already holds.
				final EditText possessorName = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView55));
				final EditText possessorAddress = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView56));
				final EditText possessorZipCity = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView57));
				final EditText possessorPhone = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView58));
				final EditText possessorContact = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView59));
				final EditText possessorBusinessId = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView101));
				
				final EditText receiverName = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView62));
				final EditText receiverAddress = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView63));
				final EditText receiverZipCity = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView64));
				final EditText receiverPhone = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView65));
				final EditText receiverContact = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView66));
				final EditText receiverExtraInfo = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView67));
				final EditText receiverBusinessId = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView103));
				
				// An end latitude above zero swaps the end labels to street address and zip/city;
				// the receiver address and zip/city checks on save also depend on the end
				// latitude.
				if(product.getForm().getEndLatitude() > 0) {
					placeInfoEnd.setText(context.getString(R.string.street_address));
					addressInfoEnd.setText(context.getString(R.string.zip_code_and_city));
				}
				
				// A non-blank receiver signing locks six receiver fields, phone included, but
				// leaves the extra info field editable.
				if(product.getForm().getReceiverSigning() != null && !product.getForm().getReceiverSigning().trim().isEmpty()) {
				
					receiverName.setEnabled(false);
					receiverAddress.setEnabled(false);
					receiverZipCity.setEnabled(false);
					receiverPhone.setEnabled(false);
					receiverContact.setEnabled(false);
					receiverBusinessId.setEnabled(false);
				
				}
				
				// Driver fields and the waste description are never disabled.
				final EditText driverName = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView68));
				final EditText driverAddress = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView69));
				final EditText driverZipCity = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView70));
				final EditText driverPhone = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView71));
				final EditText driverContact = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView666));
				final EditText wasteDesc = ((EditText) wasteFormInfoDialog.findViewById(R.id.textView112));
				
				// The three product views are read-only text filled once further down and never
				// written back to the form.
				final TextView tuoteNimi = ((TextView) wasteFormInfoDialog.findViewById(R.id.textView73));
				final TextView tuoteMaara = ((TextView) wasteFormInfoDialog.findViewById(R.id.textView74));
				final TextView tuoteArvio = ((TextView) wasteFormInfoDialog.findViewById(R.id.textView76));				
				final Button print = (Button) wasteFormInfoDialog.findViewById(R.id.button5);
				final Button save = (Button) wasteFormInfoDialog.findViewById(R.id.button6);
				// This local cancel shadows the dialog's cancel field, so its listener closes only
				// the info dialog.
				final Button cancel = (Button) wasteFormInfoDialog.findViewById(R.id.button19);
				
				// Cancelling writes nothing, so the form keeps the values it had when the dialog
				// opened.
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						wasteFormInfoDialog.cancel();
					}
				});
				
				// Checks run in a fixed order and stop at the first failure with a toast, leaving
				// the dialog open: waste description, then producer fields, then the possessor
				// all-or-nothing rule, then receiver and driver fields for types above 1. Only
				// when every check passes are the values written to the form.
				save.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						
						// A blank or whitespace-only description blocks saving before any other
						// check. Producer name and contact are always required; producer address
						// and zip/city are required only while the start latitude is exactly zero.
						if(wasteDesc.getText().toString().trim().isEmpty()) {
						
							Toast.makeText(context, "Kirjoita jätteen kuvaus!", Toast.LENGTH_SHORT).show();
						
						} else if(!(producerName.getText().toString().trim().isEmpty()) 
									&& (!producerAddress.getText().toString().trim().isEmpty() || product.getForm().getStartLatitude() != 0) 
									&& (!producerZipCity.getText().toString().trim().isEmpty() || product.getForm().getStartLatitude() != 0) 
									&& !(producerContact.getText().toString().trim().isEmpty())) {
							
							
							// Refused when any possessor field has text but a required one is blank.
							// Phone and business id count toward the first test, but are not required.
							if((!possessorName.getText().toString().trim().isEmpty() || !possessorAddress.getText().toString().trim().isEmpty() ||
									!possessorZipCity.getText().toString().trim().isEmpty() || !possessorPhone.getText().toString().trim().isEmpty() ||
									!possessorContact.getText().toString().trim().isEmpty() || !possessorBusinessId.getText().toString().trim().isEmpty())
									&& (possessorName.getText().toString().trim().isEmpty() || possessorAddress.getText().toString().trim().isEmpty()
										|| possessorZipCity.getText().toString().trim().isEmpty() || possessorContact.getText().toString().trim().isEmpty())) {
									// Shown when some possessor field has text but name, address,
									// zip/city or contact is blank; all six left blank passes, and
									// the possessor values written back are then empty strings.
									Toast.makeText(context, "Täytä kaikki pakolliset (*) haltijan tiedot tai jätä tyhjäksi, jos sama kuin jätteen tuottaja!", Toast.LENGTH_SHORT).show();
							}
							
							else {
								
							// Vastaanottajan ja kuljettajan tiedot pakollisia vain muille kuin tuottajan kuittaukselle
							if (type > 1 && ((receiverName.getText().toString().trim().isEmpty()) || (receiverAddress.getText().toString().trim().isEmpty() && product.getForm().getEndLatitude() == 0) 
									|| (receiverZipCity.getText().toString().trim().isEmpty() && product.getForm().getEndLatitude() == 0)
									|| receiverBusinessId.getText().toString().trim().isEmpty()
									|| receiverContact.getText().toString().trim().isEmpty() || driverName.getText().toString().trim().isEmpty() 
									|| driverAddress.getText().toString().trim().isEmpty() || driverZipCity
									.getText().toString().trim().isEmpty() || driverContact.getText().toString().trim().isEmpty() )) {
								
								// Reached only for types 2 and 3 when a required field is blank:
								// receiver name, business id and contact; driver name, address,
								// zip/city and contact; receiver address and zip/city only while
								// the end latitude is zero. No phone field is required here.
								Toast.makeText(context, "Täytä kaikki pakolliset (*) tiedot!", Toast.LENGTH_SHORT).show();
							
							} else {
										
										// Every field is written back trimmed, blank ones as empty
										// strings, including the producer fields even when they
										// were locked.
										product.getForm().setProducerName(producerName.getText().toString().trim());
										product.getForm().setProducerBusinessId(producerBusinessIdEdit.getText().toString().trim());
										product.getForm().setProducerAddress(producerAddress.getText().toString().trim());
										product.getForm().setProducerContact(producerContact.getText().toString().trim());
										product.getForm().setProducerPhone(producerPhoneEdit.getText().toString().trim());
										product.getForm().setProducerZipCity(producerZipCity.getText().toString().trim());
										product.getForm().setPossessorName(possessorName.getText().toString().trim());
										product.getForm().setPossessorBusinessId(possessorBusinessId.getText().toString().trim());
										product.getForm().setPossessorAddress(possessorAddress.getText().toString().trim());
										product.getForm().setPossessorContact(possessorContact.getText().toString().trim());
										product.getForm().setPossessorPhone(possessorPhone.getText().toString().trim());
										product.getForm().setPossessorZipCity(possessorZipCity.getText().toString().trim());
										product.getForm().setReceiverName(receiverName.getText().toString().trim());
										product.getForm().setReceiverBusinessId(receiverBusinessId.getText().toString().trim());
										product.getForm().setReceiverAddress(receiverAddress.getText().toString().trim());
										product.getForm().setReceiverContact(receiverContact.getText().toString().trim());
										product.getForm().setReceiverPhone(receiverPhone.getText().toString().trim());
										product.getForm().setReceiverZipCity(receiverZipCity.getText().toString().trim());
										// An extra info field holding just "-" is treated as the
										// placeholder for an empty value, so the form's extra info
										// is left as it was; any other text, blank included,
										// replaces it.
										if (!receiverExtraInfo.getText().toString().trim().equals("-")) {
											product.getForm().setExtraInfo(receiverExtraInfo.getText().toString().trim());
										}
										product.getForm().setDriverName(driverName.getText().toString().trim());
										product.getForm().setDriverAddress(driverAddress.getText().toString().trim());
										product.getForm().setDriverContact(driverContact.getText().toString().trim());
										product.getForm().setDriverPhone(driverPhone.getText().toString().trim());
										product.getForm().setDriverZipCity(driverZipCity.getText().toString().trim());
										product.getForm().setWasteDescription(wasteDesc.getText().toString().trim());
										
										
										// Dismissed only after all the setters above have run; the
										// signing dialog underneath stays open.
										wasteFormInfoDialog.dismiss();
									}
								
								
							}
							
						
						} else if(type == 1) {
							// Producer data failed for a type 1 signing; the other types get the
							// general message below for the same failure.
							Toast.makeText(context, "Täytä kaikki pakolliset (*) tuottajan tiedot!", Toast.LENGTH_SHORT).show();
						
						} else {
							Toast.makeText(context, "Täytä kaikki pakolliset (*) tiedot!", Toast.LENGTH_SHORT).show();
						
						}
					}
				});
				
				
				
				// The product name is display-only; a null name shows as an empty line.
				if(product.getOrderProductName() != null) {
					tuoteNimi.setText(product.getOrderProductName());
				} else {
					tuoteNimi.setText("");
				}
				
				
				// Amounts use Locale.US so the decimal mark is always a dot. Example: delivery
				// amount 0, lastMassUnloaded 1234.5 and unit "kg" show "1234.50kg". Any exception
				// here is swallowed, leaving the remaining amount views as the layout set them.
				try {
					// A type 1 signing shows no delivered amount; the other types show the
					// delivery amount if it is above zero, else the passed-in unloaded mass.
					if(type != 1) {
						if(product.getOrderDeliveryAmount() > 0) {
							tuoteMaara.setText("" + String.format(Locale.US,"%.2f", product.getOrderDeliveryAmount()) + product.getOrderUnit());
						} else {
							tuoteMaara.setText("" + String.format(Locale.US,"%.2f", lastMassUnloaded) + product.getOrderUnit());
						}
						
					} else {
						tuoteMaara.setText("");
					}
					
					// The estimated amount is shown for every type, with the same two-decimal
					// format and unit suffix.
					tuoteArvio.setText("" + String.format(Locale.US,"%.2f", product.getForm().getProductAmountEstimated()) + product.getOrderUnit());
				} catch(Exception e) {
					
				}
				
				// Each form value below is copied into its field, with null turned into an empty
				// field so no field keeps text from the layout.
				if(product.getForm().getWasteDescription() != null) {
					wasteDesc.setText(product.getForm().getWasteDescription());
				}
				else {
					wasteDesc.setText("");
				}
				
				if(product.getForm().getProducerName() != null) {
					producerName.setText(product.getForm().getProducerName());
				} else {
					producerName.setText("");
				}
				
				if(product.getForm().getProducerAddress() != null) {
					producerAddress.setText(product.getForm().getProducerAddress());
				} else {
					producerAddress.setText("");
				}
				
				if(product.getForm().getProducerZipCity() != null) {
					producerZipCity.setText(product.getForm().getProducerZipCity());
				} else {
					producerZipCity.setText("");
				}
				
				if(product.getForm().getProducerPhone() != null) {
					producerPhoneEdit.setText(product.getForm().getProducerPhone());
				} else {
					producerPhoneEdit.setText("");
				}
				
				if(product.getForm().getProducerContact() != null) {
					producerContact.setText(product.getForm().getProducerContact());
				} else {
					producerContact.setText("");
				}
				
				if(product.getForm().getProducerBusinessId() != null) {
					producerBusinessIdEdit.setText(product.getForm().getProducerBusinessId());
				} else {
					producerBusinessIdEdit.setText("");
				}
				
				if(product.getForm().getPossessorName() != null) {
					possessorName.setText(product.getForm().getPossessorName());
				} else {
					possessorName.setText("");
				}
				
				if(product.getForm().getPossessorAddress() != null) {
					possessorAddress.setText(product.getForm().getPossessorAddress());
				} else {
					possessorAddress.setText("");
				}
				
				if(product.getForm().getPossessorZipCity() != null) {
					possessorZipCity.setText(product.getForm().getPossessorZipCity());
				} else {
					possessorZipCity.setText("");
				}
				
				if(product.getForm().getPossessorPhone() != null) {
					possessorPhone.setText(product.getForm().getPossessorPhone());
				} else {
					possessorPhone.setText("");
				}
				
				if(product.getForm().getPossessorContact() != null) {
					possessorContact.setText(product.getForm().getPossessorContact());
				} else {
					possessorContact.setText("");
				}
				
				if(product.getForm().getPossessotBusinessId() != null) {
					possessorBusinessId.setText(product.getForm().getPossessotBusinessId());
				} else {
					possessorBusinessId.setText("");
				}
				
				if(product.getForm().getReceiverName() != null) {
					receiverName.setText(product.getForm().getReceiverName());
				} else {
					receiverName.setText("");
				}
				
				if(product.getForm().getReceiverAddress() != null) {
					receiverAddress.setText(product.getForm().getReceiverAddress());
				} else {
					receiverAddress.setText("");
				}
				
				if(product.getForm().getReceiverZipCity() != null) {
					receiverZipCity.setText(product.getForm().getReceiverZipCity());
				} else {
					receiverZipCity.setText("");
				}
				
				if(product.getForm().getReceiverPhone() != null) {
					receiverPhone.setText(product.getForm().getReceiverPhone());
				} else {
					receiverPhone.setText("");
				}
				
				if (product.getForm().getReceiverContact() != null) {
					receiverContact.setText(product.getForm().getReceiverContact());
				} else {
					receiverContact.setText("");
				}
				
				if (product.getForm().getReceiverBusinessId() != null) {
					receiverBusinessId.setText(product.getForm().getReceiverBusinessId());
				} else {
					receiverBusinessId.setText("");
				}
				
				// An empty extra info is shown as "-", the placeholder that the save button
				// refuses to write back; a null one shows as an empty field.
				if(product.getForm().getExtraInfo() != null) {
					receiverExtraInfo.setText(product.getForm().getExtraInfo().isEmpty() ? "-" : product.getForm().getExtraInfo());
				} else {
					receiverExtraInfo.setText("");
				}
				
				if(product.getForm().getDriverName() != null) {
					driverName.setText(product.getForm().getDriverName());
				} else {
					driverName.setText("");
				}
	
				if(product.getForm().getDriverAddress() != null) {
					driverAddress.setText(product.getForm().getDriverAddress());
				} else {
					driverAddress.setText("");
				}
				
				if(product.getForm().getDriverZipCity() != null) {
					driverZipCity.setText(product.getForm().getDriverZipCity());
				} else {
					driverZipCity.setText("");
				}
				
				if(product.getForm().getDriverPhone() != null) {
					driverPhone.setText(product.getForm().getDriverPhone());
				} else {
					driverPhone.setText("");
				}
				
				if(product.getForm().getDriverContact() != null) {
					driverContact.setText(product.getForm().getDriverContact());
				} else {
					driverContact.setText("");
				}
				
				
				// Prints from the form's stored values, not from the fields on screen, so edits
				// that have not been saved yet do not appear on the receipt.
				print.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Without a connected printer the button does nothing and gives no
						// message.
						if(AppGlobals.Printer != null) {
							try {
								// Each section follows the same pattern: enlarged styles on, a
								// header formatter sent, styles off, then a body formatter sent.
								// Because the style commands go to the printer between formatters,
								// each header's text follows the "on" commands and each body's
								// text follows the "off" commands.
								ReceiptFormatter tuoteFirst = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
								tuoteFirst.printL(context.getString(R.string.product));
								tuoteFirst.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter tuote = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);
								tuote.printL(context.getString(R.string.name));
								// trim() is called on the product name, so a null name throws here
								// and the catch below ends the printout after the product header.
								tuote.printL("   " + product.getOrderProductName().trim());
								// As on screen, the delivered amount section is left out for a
								// type 1 signing, with the same fallback to lastMassUnloaded.
								if (type != 1) {
									tuote.printL(context.getString(R.string.amount));
									if (product.getOrderDeliveryAmount() > 0) {
										tuote.printL("   " + String.format(Locale.US, "%.2f",
												product.getOrderDeliveryAmount())
												+ product.getOrderUnit());
									} else {
										tuote.printL("   " + String.format(Locale.US, "%.2f", lastMassUnloaded)
												+ product.getOrderUnit());
									}
								} 
								// The estimated amount is printed for every type.
								tuote.printL(context.getString(R.string.amount_estimated));
								tuote.printL("   " + String.format(Locale.US,"%.2f",
										product.getForm().getProductAmountEstimated())
										+ product.getOrderUnit());
								tuote.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter producerFirst = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
								producerFirst.printL(context.getString(R.string.waste_producer_info));
								producerFirst.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter producer = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);
								producer.printL(context.getString(R.string.name));
								producer.printL("   " + product.getForm().getProducerName());
								// The producer address is printed under the starting place label,
								// whatever the start latitude is.
								producer.printL(context.getString(R.string.starting_place));
								producer.printL("   " + product.getForm().getProducerAddress());
								producer.printL("   " + product.getForm().getProducerZipCity());
								producer.printL(context.getString(R.string.phone));
								producer.printL("   " + product.getForm().getProducerPhone());
								producer.printL(context.getString(R.string.contact_person));
								producer.printL("   " + product.getForm().getProducerContact());
								producer.sendToPrinter(AppGlobals.Printer);
								// The possessor section is printed even when every possessor field
								// is empty, and a null value prints as the text null.
								ReceiptFormatter possessorFirst = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
								possessorFirst.printL(context.getString(R.string.waste_possessor_info2));
								possessorFirst.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter possessor = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);
								possessor.printL(context.getString(R.string.name));
								possessor.printL("   " + product.getForm().getPossessorName());
								// The possessor address reuses the starting place label, like the
								// producer section.
								possessor.printL(context.getString(R.string.starting_place));
								possessor.printL("   " + product.getForm().getPossessorAddress());
								possessor.printL("   " + product.getForm().getPossessorZipCity());
								possessor.printL(context.getString(R.string.phone));
								possessor.printL("   " + product.getForm().getPossessorPhone());
								possessor.printL(context.getString(R.string.contact_person));
								possessor.printL("   " + product.getForm().getPossessorContact());
								possessor.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter receiverFirst = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
								receiverFirst.printL(context.getString(R.string.waste_receiver_info));
								receiverFirst.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter receiver = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);
								receiver.printL(context.getString(R.string.name));
								receiver.printL("   " + product.getForm().getReceiverName());
								// The receiver section prints address and zip/city under separate
								// labels, unlike the producer and possessor sections.
								receiver.printL(context.getString(R.string.street_address));
								receiver.printL("   " + product.getForm().getReceiverAddress());
								receiver.printL(context.getString(R.string.city));
								receiver.printL("   " + product.getForm().getReceiverZipCity());
								receiver.printL(context.getString(R.string.phone));
								receiver.printL("   " + product.getForm().getReceiverPhone());
								receiver.printL(context.getString(R.string.contact_person));
								receiver.printL("   " + product.getForm().getReceiverContact());
								receiver.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter driverFirst = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
								driverFirst.printL(context.getString(R.string.waste_driver_info2));
								driverFirst.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter driver = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);
								// The driver section prints name, address, zip/city and phone; the
								// driver contact is not printed.
								driver.printL(context.getString(R.string.name));
								driver.printL("   " + product.getForm().getDriverName());
								driver.printL(context.getString(R.string.street_address));
								driver.printL("   " + product.getForm().getDriverAddress());
								driver.printL(context.getString(R.string.city));
								driver.printL("   " + product.getForm().getDriverZipCity());
								driver.printL(context.getString(R.string.phone));
								driver.printL("   " + product.getForm().getDriverPhone());								
								driver.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter extraInfoF = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
								extraInfoF.printL(context.getString(R.string.extra_info));
								extraInfoF.sendToPrinter(AppGlobals.Printer);
								ReceiptFormatter extraInfo = new MTP40ReceiptFormatter();
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
								AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);
								// String concatenation turns a null extra info into the text null
								// on the receipt.
								extraInfo.printL("   " + product.getForm().getExtraInfo());
								// Three blank lines are fed after the last section before it is
								// sent.
								extraInfo.feed(3);
								extraInfo.sendToPrinter(AppGlobals.Printer);

								
							} catch (Exception e) {
								// Any failure while sending stops the sequence where it happened;
								// sections already sent stay printed and only this toast is shown.
								Toast.makeText(context, context.getString(R.string.error_in_printing), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
					
				// Shown on top of the signing dialog, which stays open behind it.
				wasteFormInfoDialog.show();
				
			}
		});
		

		// The constructor ends by showing the dialog, so building the object is enough to put it
		// on screen.
		dialog.show();
	}
	

	/*
 	LOCAL IMAGE SAVING
	 */
public String saveImage(Bitmap finalBitmap, Context context) {
    // Compresses the bitmap to JPEG at quality 90 in memory, then writes it to a "signings" folder
    // under the app's data directory. The file name is fixed, so each call overwrites the previous
    // signing and only one signing file exists at a time. Returns the absolute path, or an empty
    // string if writing fails.
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteStream);
	String root = context.getApplicationInfo().dataDir;
	File outDir = new File(root + "/signings");
	// Creates the folder and any missing parents on first use; the mkdirs result is not checked.
	if (!outDir.exists()) outDir.mkdirs();
	try {
		File output = new File(outDir, "signing.jpg");
		// Does nothing if the file exists; the FileOutputStream below truncates it, so old bytes
		// never trail new ones.
		output.createNewFile();
		FileOutputStream fos = new FileOutputStream(output);
		fos.write(byteStream.toByteArray());
		// Asks the media scanner to index the file as a JPEG. The scan runs asynchronously, and no
		// completion callback is passed.
		MediaScannerConnection.scanFile(context, new String[] {output.getPath()},
				new String[] {"image/jpeg"}, null);
		fos.close();
		Log.d("TAG", "File Saved::--->" + output.getAbsolutePath());

		return output.getAbsolutePath();
	} catch (IOException e) {

		e.printStackTrace();
	}

	// Reached only after an IOException, whose stack trace has already been printed.
	return "";

}
	
	
	/*
	 * SIGNING SAVING LOGIC
	 */
	public boolean saveSigning(Context context) {
		
		// Takes the canvas bitmap, writes it through saveImage, then decodes the written file
		// twice to get two encodings from the same JPEG.
		bitmap[0] = signatureView.getSignatureBitmap();

		String path = null;
		// saveSigning always passes this path on to BitmapFactory.decodeFile, without checking it.
		path = saveImage(bitmap[0], context);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		BitmapFactory.Options opts2 = new BitmapFactory.Options();
		// inSampleSize 2 halves each dimension on decode, so an 800x400 signature becomes 400x200.
		// This smaller image, recompressed at quality 50, is the string stored on the form.
		opts.inSampleSize = 2;
		opts.inPurgeable = true;

		// inSampleSize 1 keeps full size; recompressed at quality 100, it is the copy sent for a
		// driver signing.
		opts2.inSampleSize = 1;
		opts2.inPurgeable = true;

		Bitmap img = BitmapFactory.decodeFile(path, opts);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		Bitmap img2 = BitmapFactory.decodeFile(path, opts2);
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

		img.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byte[] imageBytes = baos.toByteArray();
		img2.compress(Bitmap.CompressFormat.JPEG, 100, baos2);
		byte[] imageBytes2 = baos2.toByteArray();

		// Both Base64 strings are built before the type check, so the work is done even when the
		// canvas is empty and the result is discarded. NO_WRAP keeps each string on one line, since
		// the driver's signing goes out as a single TMCP parameter (as ApeCommMsg.addParamBase64).
		String signingString = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
		String signingString2 = Base64.encodeToString(imageBytes2, Base64.NO_WRAP);

		// Type 1: an empty canvas counts as an allowed skip, so the stored signing and printed
		// name are cleared and the call returns true. A drawn signing needs a non-blank name, or
		// the call returns false and the form is left unchanged.
		if(type == 1) {
	      
			if(signatureView.isBitmapEmpty()) {
				product.getForm().setProducerSigning("");
				product.getForm().setProducerPrintName("");
				return true;
			} else {

				if(!printNameEdit.getText().toString().trim().isEmpty()) {
		
					product.getForm().setProducerSigning(signingString);
					// The name is stored as typed, untrimmed, although only its trimmed form was
					// checked for blankness.
					product.getForm().setProducerPrintName(printNameEdit.getText().toString());
				
				} else {
					return false;
				}
		
			}
		
		}
		else if(type == 2) {
			if(signatureView.isBitmapEmpty()) {
				return false;
			} else {
				product.getForm().setDriverSigning(signingString);
				try {
				if(!signatureView.isBitmapEmpty()) {
					Log.wtf("signingtest", "signing not empty");
					
					if(signatureView.isTouched()) {
						Log.wtf("signingtest", "signing touched, sending");
						// A comm failure is only printed; the form already holds the signing and
						// the method still returns true.
						AppGlobals.Comm(context).updateDriverSigning(signingString2);

					} else {
						Log.wtf("signingtest", "signing not touched, not sending");
					}
					
				} else {
					Log.wtf("signingtest", "signing empty, not sending");
				}
				} catch(ApeCommException e) {
					e.printStackTrace();
				}
			}
			
		}
		else if(type == 3) {
				    
			if(signatureView.isBitmapEmpty()) {
				product.getForm().setReceiverSigning("");
				product.getForm().setReceiverPrintName("");
				return true;
				
			} else {
			if(printNameEdit.getText().toString().trim().isEmpty()) {
				return false;
			}
			else {
				product.getForm().setReceiverSigning(signingString);
				product.getForm().setReceiverPrintName(printNameEdit.getText().toString());
			}
			}
				
		}
		
		// Also reached for a type value other than 1, 2 or 3, in which case nothing is written to
		// the form.
		return true;
	}
	
	
	/*
	 * SIGNING LOADING LOGIC
	 */
	public void loadSigning() {
		// Puts the session's driver signing on the canvas. A null or empty string leaves the
		// canvas as it is. The string is decoded as Base64 with DEFAULT flags, which also read
		// saveSigning's unwrapped strings.
		if(AppGlobals.Comm(this.context).getSessionInfo().driversSigning != null && 
				!AppGlobals.Comm(this.context).getSessionInfo().driversSigning.isEmpty()) {
			// Reads the session's driver signing, which the comm layer holds and which a type 2
			// saveSigning can send.
			byte[] dataTemp = null;	
			dataTemp = Base64.decode(AppGlobals.Comm(this.context).getSessionInfo().driversSigning, Base64.DEFAULT);
			// The decoded bitmap from BitmapFactory is immutable, so it is copied to a mutable
			// ARGB_8888 bitmap before the canvas gets it and the driver can draw over it.
			Bitmap bitmapTemp = BitmapFactory.decodeByteArray(dataTemp, 0, dataTemp.length);
			bitmapTemp = bitmapTemp.copy(Bitmap.Config.ARGB_8888, true);
			// Replaces whatever is on the canvas; it does not mark the canvas as touched here.
			signatureView.setBitmap(bitmapTemp);
			
		}
	}
	
	
	/*
	 * TEXTWATCHES FOR EDITTEXTS IN WASTEFORM INFO DIALOG
	 */
	private void setTextWatchers(final WasteProductForm form, final EditText producerName, final EditText producerAddress, final EditText producerZipCity,
			final EditText producerPhone, final EditText producerContact, final EditText producerBusinessId,
			final EditText possessorName, final EditText possessorAddress, final EditText possessorZipCity, final EditText possessorPhone,
			final EditText possessorContact, final EditText possessorBusinessId, final EditText receiverName, final EditText receiverAddress,
			final EditText receiverZipCity, final EditText receiverPhone, final EditText receiverContact, final EditText extraInfo,
			final EditText receiverBusinessId, final EditText driverName, final EditText driverAddress, final EditText driverZipCity,
			final EditText driverPhone, final EditText driverContact) {
		// Each watcher copies its field's untrimmed text into the form after every change, with no
		// checks. The info dialog's save button, by contrast, trims values and writes them only
		// once every check passes. The extra info watcher also writes a "-" placeholder as it
		// stands.
		producerName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every keystroke, so with this watcher attached the form changes even if
				// the dialog is later cancelled.
				form.setProducerName(s.toString());
			}
		});
		
		producerAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setProducerAddress(s.toString());
			}
		});
		
		producerZipCity.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setProducerZipCity(s.toString());
			}
		});
		
		producerPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setProducerPhone(s.toString());
			}
		});
		
		producerContact.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setProducerContact(s.toString());
			}
		});
		
		producerBusinessId.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Business ids go through the same setters the save button uses, so a value
				// written here is the one the info dialog later reads back.
				form.setProducerBusinessId(s.toString());
			}
		});
		
		possessorName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setPossessorName(s.toString());
			}
		});
		
		possessorAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setPossessorAddress(s.toString());
			}
		});
		
		possessorZipCity.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setPossessorZipCity(s.toString());
			}
		});
		
		possessorPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setPossessorPhone(s.toString());
			}
		});
		
		possessorContact.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setPossessorContact(s.toString());
			}
		});
		
		possessorBusinessId.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The possessor business id is written with setPossessorBusinessId; the info
				// dialog reads it back through getPossessotBusinessId.
				form.setPossessorBusinessId(s.toString());
			}
		});
		
		receiverName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setReceiverName(s.toString());
			}
		});
		
		receiverAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setReceiverAddress(s.toString());
			}
		});
		
		receiverZipCity.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setReceiverZipCity(s.toString());
			}
		});
		
		receiverPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setReceiverPhone(s.toString());
			}
		});
		
		receiverContact.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				form.setReceiverContact(s.toString());
			}
		});
		
		extraInfo.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Unlike the save button, this watcher writes "-" to the form as is, so a later
				// info dialog shows "-" and the save button then leaves that value in place.
				form.setExtraInfo(s.toString());
			}
		});
		
		receiverBusinessId.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				form.setReceiverBusinessId(s.toString());
			}
		});
		
		driverName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				form.setDriverName(s.toString());
			}
		});

		driverAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				form.setDriverAddress(s.toString());
			}
		});

		driverZipCity.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				form.setDriverZipCity(s.toString());
			}
		});

		driverPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				form.setDriverPhone(s.toString());
			}
		});

		driverContact.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The driver contact is stored like the other driver fields, though the printout
				// above does not include it.
				form.setDriverContact(s.toString());
			}
		});
	}
}
