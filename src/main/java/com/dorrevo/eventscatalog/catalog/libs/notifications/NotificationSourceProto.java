/*
 * Builds and holds the protobuf FileDescriptor for the notification source enum. The static
 * initializer runs when the class loads and parses the serialized descriptor data. getDescriptor
 * then returns that same instance on every call.
 */
package com.dorrevo.eventscatalog.catalog.libs.notifications;

/**
 * Holds the descriptor for notification_source.proto, which declares the NotificationSource enum
 * that the notification events refer to.
 */
public final class NotificationSourceProto {
  private NotificationSourceProto() {}
  /**
   * The body is empty, so registering adds nothing to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry is a subtype of ExtensionRegistryLite, so this overload forwards to the lite
   * method.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor for notification_source.proto
    String[] descriptorData = {
      "\n4catalog/libs/notifications/notification" +
      "_source.proto\022\032catalog.libs.notifications" +
      "*v\n\022NotificationSource\022#\n\037NOTIFICATION_SOU" +
      "RCE_UNSPECIFIED\020\000\022\035\n\031NOTIFICATION_SOURCE_L" +
      "OCAL\020\001\022\034\n\030NOTIFICATION_SOURCE_PUSH\020\002B\317\001\n" +
      "4com.dorrevo.eventscatalog.catalog.libs." +
      "notificationsB\027NotificationSourceProtoP\001Z" +
      "Ygit.acmecorp.example/eventscatalog/event" +
      "scatalog-proto/lang/go/catalog/libs/notif" +
      "ications\242\002\003CLN\252\002\032Catalog.Libs.Notificati" +
      "onsb\006proto3"
    };
    // The empty dependency array means the descriptor is built without reference to any other
    // proto file.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
  }
}
