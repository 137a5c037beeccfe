/*
 * A dialog box that waits for the HTTP response of an external call and shows its body as
 * read-only text. When the response fails, is interrupted or takes too long, it closes itself and
 * shows an error notification instead. Callers hand a pending Future to showResponse. That method
 * blocks the calling thread until the result arrives or the timeout runs out.
 */
package pl.dormezo.mpp.ui.extension.component.util;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;

/**
 * Window contains method {@link #showResponse} which shows response from external system.
 */
public class ActionResponseDialogBox extends InfoDialogBox {

	private static final Logger log = LoggerFactory.getLogger(ActionResponseDialogBox.class);

	private static final long serialVersionUID = 7779914203150141047L;

	/**
	 * Upper bound for the blocking wait in showResponse. The same number is passed into the
	 * timeout notification text so the message can state how long it waited.
	 */
	private static final int RESPONSE_TIMEOUT_IN_SECONDS = 10;

	@Override
	protected void configureDialogBox() {
		super.configureDialogBox();
		// Runs after the base dialog setup, so this caption and the fixed 400x400 pixel size take
		// precedence over whatever the superclass set.
		setCaption(Messages.message("extension.url.action.response.window.caption"));
		setWidth(400f, Sizeable.Unit.PIXELS);
		setHeight(400f, Sizeable.Unit.PIXELS);
	}

	public void showResponse(Future<ResponseEntity<String>> response) {
		try {
			// Blocks the current thread for up to RESPONSE_TIMEOUT_IN_SECONDS. A null body is
			// turned into an empty string by Objects.toString, so the text area always gets a
			// non-null value.
			ResponseEntity<String> responseEntity = response.get(RESPONSE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
			TextArea ta = createResponseTextArea(Objects.toString(responseEntity.getBody(), ""));
			getLayout().addComponent(ta);
		} catch (ExecutionException e) {
			log.error("", e);
			// Each failure branch closes the dialog before notifying, so the user never sees an
			// empty response window.
			this.close();
			Notification.show(Messages.message("extension.url.action.response.error"), Notification.Type.ERROR_MESSAGE);
		} catch (InterruptedException e) {
			log.error("", e);
			this.close();
			Notification.show(Messages.message("extension.url.action.response.error"), Notification.Type.ERROR_MESSAGE);
			// Restore interrupted state...
			Thread.currentThread().interrupt();
		} catch (TimeoutException e) {
			log.error("", e);
			this.close();
			// The timeout message takes the seconds value as an argument, for example 10.
			Notification.show(Messages.message("extension.url.action.response.notification.timeout", RESPONSE_TIMEOUT_IN_SECONDS), Notification.Type.ERROR_MESSAGE);
		}
	}

	private TextArea createResponseTextArea(String value) {
		TextArea ta = new TextArea();
		ta.setSizeFull();
		// Disabled so the response text can be read but not edited.
		ta.setEnabled(false);
		ta.setValue(value);
		return ta;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		ActionResponseDialogBox that = (ActionResponseDialogBox) o;
		// Equality builds on the superclass check and then compares the layouts. hashCode mixes in
		// the same two parts so equal dialogs hash alike.
		return Objects.equals(getLayout(), that.getLayout());
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), getLayout());
	}
}
