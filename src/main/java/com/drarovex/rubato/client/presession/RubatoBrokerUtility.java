package com.drarovex.rubato.client.presession;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import com.drarovex.pcoip.broker.client.AuthResult;
import com.drarovex.pcoip.broker.client.BaseResult;
import com.drarovex.pcoip.broker.client.CertResult;
import com.drarovex.pcoip.broker.client.DesktopConnectionResult;
import com.drarovex.pcoip.broker.client.DesktopInfo;
import com.drarovex.pcoip.broker.client.DesktopListResult;
import com.drarovex.pcoip.broker.client.DialogField;
import com.drarovex.pcoip.broker.client.PCoIPBrokerClient;
import com.drarovex.pcoip.broker.client.PCoIPBrokerClientListener;
import com.drarovex.pcoip.broker.client.Result;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoUtility;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class for communicating with a PCoIP broker.
 * 
 * This class takes care of making blocking calls to the PCoIP broker. 
 * 
 *
 */
@SuppressLint("Assert")
public class RubatoBrokerUtility {
	
	//////////////////////////////////////// Tunable constants ////////////////////////////////////////

	/*
	 * The protocol version of the broker our client implements.
	 */
	private final static String PROTOCOL_VERSION = "2.1";
	
	// If the app version is unknown, may use this name.
	private static final String DEFAULT_APP_VERSION = "1.0";
	
	/*
	 * The name of the platform to send to the broker.
	 */
	private final static String PLATFORM = RubatoUtility.isChromebook() ? "Google Chrome" : "Android";
	
	/**
	 * Each public request sends a command and then block(), which pumps broker.update() until the
	 * listener clears updating. Calls therefore occupy the calling thread.
	 */
	private final PCoIPBrokerClient broker;
	private final String productName;
	private final String productVersion;
	private boolean connected;
	
	// // Status variables to track state.
	private final AtomicBoolean updating;
	/**
	 * Set by the listener and read-and-cleared by block(), so one failed result raises one
	 * exception.
	 */
	private final AtomicBoolean error;
	
	// // State variables to track connection details.
	private final String address;
	private final String locale;
	private final String timezone;
	private final PCoIPBrokerClient.Modes securityMode;
	
	// The result of our last callback.
	private Result lastResult;
	private CertResult lastCertResult;

	/**
	 * Initializes the broker utility.
	 * 
	 * @param name product name (e.g., RubatoAndroidClient)
	 * @param version product version (e.g., 7.1.5.3)
	 * @param address address of the broker (e.g., broker.example)
	 * @param locale locale as a string (e.g., en_US)
	 * @param timezone time-zone as a string (e.g., UTC)
	 * @param securityMode Broker and PCoIP session security mode
	 * @throws RubatoPreSessionException
	 */
	@TargetApi(9)
	public RubatoBrokerUtility(final String name, final String version, 
			final String address, final String locale, 
			final String timezone, PCoIPBrokerClient.Modes securityMode) throws RubatoPreSessionException {
		
		// Set up the lock and error for the static listener.
		updating = new AtomicBoolean(false);
		error = new AtomicBoolean(false);
		// A blank address is rejected before anything else. A blank name or version falls back to
		// defaults instead.
		if ((address == null) || address.trim().isEmpty()) {
			throw new RubatoPreSessionException("Broker address may not be empty");
		}
		
		// TODO: Also add these to the exception message?
		this.productName = ((name == null) || name.trim().isEmpty()) 
				? getClass().getSimpleName() : name;
		// For example, a version of "  " becomes "1.0", and a null name becomes
		// "RubatoBrokerUtility".
		this.productVersion = ((version == null) || version.trim().isEmpty()) 
				? DEFAULT_APP_VERSION : version;
		
		this.address = address;
		this.locale = locale;
		this.timezone = timezone;
		this.securityMode = securityMode;
		
		// Set up the broker.
		broker = new PCoIPBrokerClient();
		broker.addListener(new PCoIPBrokerClientListener() {
			@Override
			public void notify(final Result result, final BaseResult ... moreResults) {
				// Stored before the switch so block() can build its exception from it.
				lastResult = result;
				
				if (result.isError()) {
					// If the result wasn't successful, save this in our cumbersome post-event-hack.
					error.set(true);
				}
				
				
				// Log it (for reference)
				RubatoLog.v(RubatoBrokerUtility.class.getSimpleName(),	"Result=" + result);
				// i increases only for non-null results, so the logged indexes skip nulls.
				int i = 0;
				for (BaseResult r : moreResults)
					if (r != null) {
						RubatoLog.v(RubatoBrokerUtility.class.getSimpleName(),
								"More-results " + (i++) + "=" + r);
					}
				
				// Each handler type fills the field that the matching request reads after block()
				// returns.
				switch (result.getHandlerType()) {
					case AuthenticationHandler:
						lastAuthResult = (AuthResult) moreResults[0];
						break;
					case SendHelloResponseHandler:
						// The hello response carries the auth result as its second result.
						lastAuthResult = (AuthResult) moreResults[1];
						break;
					case DesktopsListHandler:
						lastDesktopListResult = (DesktopListResult) moreResults[0];
						break;
					case DesktopConnectHandler:
						lastDesktopConnectionResult = (DesktopConnectionResult) moreResults[0];
						break;
					case BrokerConnectedHandler:
						lastCertResult = (CertResult) moreResults[0];
						break; 
					default:
						throw new RuntimeException("Unsupported result received: " + result);
				}

				// Lets block() return.
				updating.set(false);
			}
		});
	}
	
	/**
	 * Initializes the broker utility. Uses the default locale and is not secured with certs.
	 * 
	 * @param name product name (e.g., RubatoAndroidClient)
	 * @param version product version (e.g., 7.1.5.3)
	 * @param address address of the broker (e.g., broker.example)
	 * @throws RubatoPreSessionException
	 */
	public RubatoBrokerUtility(final String name, final String version, 
			final String address) 
			throws RubatoPreSessionException {
		// Routes through the Locale overload, which passes locale.toString(), for example "en_US".
		// The time zone is left empty.
		this(name, version, address, Locale.getDefault(), "", PCoIPBrokerClient.Modes.no_security_mode);
	}
	
	/**
	 * Initializes the broker utility. Uses the default locale.
	 * 
	 * @param name product name (e.g., RubatoAndroidClient)
	 * @param version product version (e.g., 7.1.5.3)
	 * @param address address of the broker (e.g., broker.example)
	 * @param securityMode Broker and PCoIP session security mode
	 * @throws RubatoPreSessionException
	 */
	public RubatoBrokerUtility(final String name, final String version, 
			final String address, PCoIPBrokerClient.Modes securityMode) throws RubatoPreSessionException {
		this(name, version, address, Locale.getDefault(), "", securityMode);
	}
	
	/**
	 * Initializes the broker utility.
	 * 
	 * @param name product name (e.g., RubatoAndroidClient)
	 * @param version product version (e.g., 7.1.5.3)
	 * @param address address of the broker (e.g., broker.example)
	 * @param locale locale as a string (e.g., en_US)
	 * @param timezone time-zone as a string (e.g., UTC)
	 * @param checkCerts check broker certificates?
	 * @throws RubatoPreSessionException
	 */
	public RubatoBrokerUtility(final String name, final String version, 
			final String address, final String locale, 
			final String timezone, final boolean checkCerts) 
			throws RubatoPreSessionException {
		// True maps to full_security_mode, false to no_security_mode.
		this(name, version, address, locale, timezone,
				checkCerts ? PCoIPBrokerClient.Modes.full_security_mode : PCoIPBrokerClient.Modes.no_security_mode);
	}

	/**
	 * Initializes the broker utility.
	 * 
	 * @param name product name (e.g., RubatoAndroidClient)
	 * @param version product version (e.g., 7.1.5.3)
	 * @param address address of the broker (e.g., broker.example)
	 * @param locale locale
	 * @param timezone time-zone as a string (e.g., EST)
	 * @param securityMode Broker and PCoIP session security mode
	 * @throws RubatoPreSessionException 
	 * 
	 */
	public RubatoBrokerUtility(final String name, final String version, 
			final String address, final Locale locale, 
			final String timezone, PCoIPBrokerClient.Modes securityMode) throws RubatoPreSessionException {
		this(name, version, address, locale.toString(), timezone, securityMode);
	}
	
	/**
	 * @return The address this utility uses to communicate with a PCoIP broker
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * Waits for the broker to respond.
	 * 
	 * This function will not return until something has occured:
	 *  (1) The broker returns a result.
	 *  (2) The broker returns an error.
	 *  
	 * @throws RubatoPreSessionException 
	 */
	private void block() throws RubatoPreSessionException {
		// Set before polling; the listener clears it when a result is handled, ending the loop.
		updating.set(true);
		
		// There is no timeout: the loop ends only on a result or an interrupt.
		while (updating.get()) {
			broker.update();
			
			// Be nice to the rest of our UI.
			try {
				Thread.sleep(50);
			} catch (final InterruptedException e) {
				// The waiting thread was asked to stop: it keeps the flag and stops waiting.
				Thread.currentThread().interrupt();
				throw new RubatoPreSessionException(e.toString());
			}
		}
		
		// getAndSet clears the flag so the next request starts clean. The exception carries the
		// broker's error type and message.
		if (error.getAndSet(false)) {
			throw new RubatoPreSessionException(lastResult.getErrorMessageType(),
					lastResult.getErrorMessage());
		}
	}
	
	/**
	 * Connects to the broker.
	 * 
	 * @return true if the connection attempt was sucessfully begun.
	 * @throws RubatoPreSessionException 
	 */
	public boolean connect() throws RubatoPreSessionException {
		RubatoLog.v(getClass().getSimpleName(), "Connecting to broker (" + address + ")...");
		
		// The result of this wait is the BrokerConnectedHandler one, which fills lastCertResult.
		connected = broker.connect(address, productName, productVersion, 
				PLATFORM, locale, timezone, securityMode.get(), PROTOCOL_VERSION, 
				false,
				false);
		
		// Waits only if the attempt began; otherwise false is returned at once.
		if (connected) {
			block();
		} 
		
		return connected;
	}
	
	/**
	 * Cancels the brokering process.
	 * 
	 * @return true if the authentication request was successfully cancelled.
	 */
	public boolean cancel() {
		return broker.cancel();
	}
	
	/**
	 * Returns the certificate result from connecting to the broker (if any).
	 */
	public CertResult getCertificateResult() {
		return lastCertResult;
	}
	// Check if this object has a last auth-result...
	public boolean hasAuthenticationResult() {
		// Value_Unspecified is treated the same as having no result.
		return (lastAuthResult != null) &&
				(lastAuthResult.getValue() != AuthResult.Value.Value_Unspecified);
	}
	
	/**
	 * Disconnects from the broker.
	 */
	public void disconnect() {
		// Only a connection that connect() reported as begun is closed.
		if (connected) {
			broker.disconnect();
		}
	}

	/**
	 * Sends "Hello" to the broker.
	 * 
	 * @throws RubatoPreSessionException Should contain a human-readable error
	 * 		message.
	 */

	public void sendHello() throws RubatoPreSessionException {
		RubatoLog.v(getClass().getSimpleName(), "Sending HELLO...");
		broker.sendHello();
		block();		
	}

	/**
	 * Gets the broker's authentication configuration.
	 * 
	 * @throws RubatoPreSessionException Should contain a human-readable error
	 * 		message.
	 */
	public void getAuthenticationConfiguration() throws RubatoPreSessionException {
		RubatoLog.v(getClass().getSimpleName(), "Getting broker authentication configuration...");
		broker.getAuthenticationConfiguration();
		block();
	}
	
	public void passwordAuthenticate(final String aUsername,
			final String aPassword,
			final String aDomain) throws RubatoPreSessionException {
		// Replace nulls with empty strings.
		final String username = (aUsername == null) ? "" : aUsername;
		final String password = (aPassword == null) ? "" : aPassword;
		final String domain = (aDomain == null) ? "" : aDomain;
		
		RubatoLog.v(getClass().getSimpleName(), "Authenticating...");
		
		// The broker call takes domain first, unlike this method's parameter order.
		broker.sendPasswordAuthentication(domain, username, password);
		block();
		
		// These four values fail with the server's message; any other value is treated as success.
		if ((lastAuthResult.getValue() == AuthResult.Value.Value_Error) ||
				(lastAuthResult.getValue() == AuthResult.Value.Value_Unspecified) ||
				(lastAuthResult.getValue() == AuthResult.Value.Value_WindowsPasswordExpired) ||
				(lastAuthResult.getValue() == AuthResult.Value.Value_UnknownUsernamePassword)) {
			throw new RubatoPreSessionException(lastAuthResult.getServerMsg());
		}
	}
	
	public void dialogAuthenticate(String buttonId, DialogField[] fields) 
			throws RubatoPreSessionException {
		RubatoLog.v(getClass().getSimpleName(), "Authenticating via dialog..., buttonId: " + buttonId);
		
		broker.sendDialogAuthentication(buttonId, fields);
		
		block();
		
		// Dialog authentication fails only on Error or Unspecified.
		if ((lastAuthResult.getValue() == AuthResult.Value.Value_Error) ||
				(lastAuthResult.getValue() == AuthResult.Value.Value_Unspecified)) {
			throw new RubatoPreSessionException(lastAuthResult.getServerMsg());
		}		
	}
	
	private AuthResult lastAuthResult;
	public AuthResult getLastAuthResult() {
		return lastAuthResult;
	}
	
	/**
	 * Gets a list of the available windows domains.
	 * @throws IllegalStateException if no authentication result has been received yet.
	 */
	public String[] getDomains() {
		// The domains come from the last auth result, filled by hello or authentication.
		if (lastAuthResult == null) {
			throw new IllegalStateException("Make sure you say \"hello\" first!");
		}
		
		return lastAuthResult.getWindowsDomains();
	}
	
	private DesktopListResult lastDesktopListResult;
	
	/**
	 * Determines the desktops available to this user.
	 * @return A list, possibly empty but never null.
	 */
	public RubatoDesktop[] getDesktops() throws RubatoPreSessionException {
		// Send the request.
		broker.sendGetDesktopListRequest();
		block();
		
		// Process the result.
		final DesktopInfo desktopInfo[] = lastDesktopListResult.getDesktops();
		
		// The array matches the broker's list, so an empty list gives an empty array. Each desktop
		// keeps this utility so it can connect later.
		final RubatoDesktop desktops[] = new RubatoDesktop[desktopInfo.length];
		int i = 0;
		for (DesktopInfo info : desktopInfo) {
			desktops[i++] = new RubatoDesktop(info, this);
		}
		
		return desktops;
	}
	
	private DesktopConnectionResult lastDesktopConnectionResult;
	
	/**
	 * Connects to a desktop managed by this broker.
	 * 
	 * @param desktop The desktop to connect to.
	 * 
	 * @throws RubatoPreSessionException
	 */
	public DesktopConnectionResult connectToDesktop(final DesktopInfo desktop) throws RubatoPreSessionException {
		return connectToDesktop(desktop.getId());
	}
	public DesktopConnectionResult connectToDesktop(final String desktopId) throws RubatoPreSessionException {
		// Send the request.
		RubatoLog.v(getClass().getSimpleName(), "Connecting to desktop (" + desktopId + ")...");
		// The returned value is whatever the listener stored for DesktopConnectHandler.
		broker.sendConnectToDesktop(desktopId);
		block();
		
		// Send the results back.
		return lastDesktopConnectionResult;
	}
	
	
	/*
	 ** (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "RubatoBrokerUtility [broker=" + broker + ", productName="
				+ productName + ", productVersion=" + productVersion
				+ ", PLATFORM=" + PLATFORM + ", PROTOCOL_VERSION="
				+ PROTOCOL_VERSION + ", updating=" + updating + ", error="
				+ error + ", address=" + address + ", locale=" + locale
				+ ", securityMode=" + securityMode + ", lastResult="
				+ lastResult + ", desktopConnectionResult=" + lastDesktopConnectionResult
				+ "]";
	}
	
}
