package pl.dormezo.mpp.util.ui.model;

import com.vaadin.ui.Notification;

import lombok.Value;

/**
 * A notification that the next shown screen displays.
 */
@Value
public class NotificationDto {

    String caption;
    Notification.Type type;
}
