/*
 * Builds, once at class load, the protobuf descriptor for a message with order, transaction,
 * product and SKU fields, plus the reflection table generated message code uses. The static block
 * must run in order: file descriptor first, then the message descriptor read from it, then the
 * accessor table built on that descriptor.
 */
package com.dorrevo.eventscatalog.catalog.modules.store;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public  final class ClaimProductOrderStartedProto {
  /**
   * Private constructor, so only the static members are used.
   */
  private ClaimProductOrderStartedProto() {}
  /**
   * The body is empty, so this adds nothing to the registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast picks the lite overload rather than recursing into this method.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  static final Descriptors.Descriptor
    internal_static_catalog_modules_store_ClaimProductOrderStarted_descriptor;
  static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_catalog_modules_store_ClaimProductOrderStarted_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    java.lang.String[] descriptorData = {
      "\n7catalog/modules/store/claim_product_or" +
          "der_started.proto\022\025catalog.modules.store" +
          "\"e\n\030ClaimProductOrderStarted\022\020\n\010order_id" +
          "\030\001 \001(\t\022\026\n\016transaction_id\030\002 \001(\t\022\022\n\nproduc" +
          "t_id\030\003 \001(\t\022\013\n\003sku\030\004 \001(\tB\313\001\n4com.topfreeg" +
          "ames.eventscatalog.catalog.modules.store" +
          "B\035ClaimProductOrderStartedProtoP\001ZTgit.ga" +
          "mesinc.example/eventscatalog/eventscatal" +
          "og-proto/lang/go/catalog/modules/store\242\002" +
          "\003CMS\252\002\025Catalog.Modules.Storeb\006proto3"
    };
    // The empty dependency array means the descriptor is built without any other proto file.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Takes the first message type declared in the file.
    internal_static_catalog_modules_store_ClaimProductOrderStarted_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Names pair in order with the message's fields and resolve accessor methods such as
    // getOrderId.
    internal_static_catalog_modules_store_ClaimProductOrderStarted_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_catalog_modules_store_ClaimProductOrderStarted_descriptor,
        new java.lang.String[] { "OrderId", "TransactionId", "ProductId", "Sku", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
