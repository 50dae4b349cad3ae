/*
 * Checks that the generated descriptors of NotificationAccepted, NotificationDismissed and
 * ClaimProductOrderStarted can build, serialize and parse messages through DynamicMessage, using
 * only the descriptors and not message classes.
 */
package com.dorrevo.eventscatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationAcceptedProto;
import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationDismissedProto;
import com.dorrevo.eventscatalog.catalog.modules.store.ClaimProductOrderStartedProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

public class EventDescriptorsTest
{
    /**
     * Takes field names and values in alternating pairs, such as "id", "n-1", and an odd count
     * fails on the missing value. Equal field maps after parsing show that the bytes kept every
     * value. The size check shows that every given field came back set.
     */
    private static DynamicMessage roundTrip(FileDescriptor file, String type, Object... fieldsAndValues)
        throws InvalidProtocolBufferException
    {
        Descriptor descriptor = file.findMessageTypeByName(type);
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
        for (int i = 0; i < fieldsAndValues.length; i += 2)
        {
            String field = (String) fieldsAndValues[i];
            Object value = fieldsAndValues[i + 1];
            // DynamicMessage takes enum fields only as EnumValueDescriptor, so the source name is
            // looked up in the field's enum; the test's last assertion shows that a plain string
            // is rejected.
            if (field.equals("source"))
                value = descriptor.findFieldByName(field).getEnumType().findValueByName((String) value);
            builder.setField(descriptor.findFieldByName(field), value);
        }
        DynamicMessage message = builder.build();
        DynamicMessage parsed = DynamicMessage.parseFrom(descriptor, message.toByteArray());
        assertEquals(message.getAllFields(), parsed.getAllFields());
        assertEquals(fieldsAndValues.length / 2, parsed.getAllFields().size());
        return parsed;
    }

    @Test
    public void eventsSurviveARoundTripThroughTheirDescriptors() throws Exception
    {
        // The L suffix matters: these timestamps are 64-bit fields, which DynamicMessage accepts
        // only as Long.
        DynamicMessage accepted = roundTrip(NotificationAcceptedProto.getDescriptor(), "NotificationAccepted",
            "id", "n-1", "title", "Daily chest", "body", "Open it", "source", "NOTIFICATION_SOURCE_PUSH",
            "accept_time_seconds_since_epoch", 1700000000L, "campaign_id", "c-7");
        Descriptor acceptedType = accepted.getDescriptorForType();
        // Enum fields read back as EnumValueDescriptor, hence the cast before comparing the name.
        assertEquals("NOTIFICATION_SOURCE_PUSH",
            ((com.google.protobuf.Descriptors.EnumValueDescriptor) accepted.getField(acceptedType.findFieldByName("source"))).getName());
        roundTrip(NotificationDismissedProto.getDescriptor(), "NotificationDismissed",
            "id", "n-2", "title", "Offer", "body", "Ends soon", "source", "NOTIFICATION_SOURCE_LOCAL",
            "dismissed_time_seconds_since_epoch", 1700000100L, "campaign_id", "c-8");
        roundTrip(ClaimProductOrderStartedProto.getDescriptor(), "ClaimProductOrderStarted",
            "order_id", "o-1", "transaction_id", "t-1", "product_id", "gems_100", "sku", "sku-100");

        DynamicMessage.Builder builder = DynamicMessage.newBuilder(acceptedType);
        assertThrows(IllegalArgumentException.class,
            () -> builder.setField(acceptedType.findFieldByName("source"), "NOTIFICATION_SOURCE_PUSH"));
    }
}
