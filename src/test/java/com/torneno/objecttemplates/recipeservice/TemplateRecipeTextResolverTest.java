/*
 * Checks TemplateRecipeTextResolverImpl, both directly (bundle lookups and format policies) and
 * through TemplateRecipeRequest, whose name-formatting methods are given this resolver. request
 * builds a CREATE_ACTION version 2 request for an application with the given prefix and target
 * name. Every other argument is fixed: US locale, UTC zone, user designer.
 */
package com.torneno.objecttemplates.recipeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.request.TemplateApplication;
import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.objecttemplates.request.TemplateTargetObject;

import java.time.ZoneId;
import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** How recipe texts and design object names are resolved and formatted. */
class TemplateRecipeTextResolverTest {
  private final TemplateRecipeTextResolverImpl resolver = new TemplateRecipeTextResolverImpl();

  private TemplateRecipeRequest request(String prefix, String targetName) {
    return new TemplateRecipeRequest(new TemplateRecipeId("CREATE_ACTION", 2),
        new TemplateApplication("app", "Orders", prefix, "orders", "", true),
        new TemplateTargetObject.TemplateTargetObjectBuilder().name(targetName).build(), null, "designer", resolver,
        Locale.US, null, ZoneId.of("UTC"), Collections.emptyMap());
  }

  @Test
  void designObjectNamesTakeThePrefixInTheFormOfTheirType() throws Exception {
    TemplateRecipeRequest request = request("ORD", "ORD Order");

    // By type: INTERFACE gives prefix, underscore and camel case. DATASTORE_ENTITY_CONSTANT fills
    // {0} with Order and gives upper case with underscores. The bundle-based PROCESS_MODEL and
    // RULE_FOLDER names keep spaces after the prefix.
    assertEquals("ORD_CreateOrder", request.formatDesignObjectName("INTERFACE", "create order"));
    assertEquals("ORD_ORDER_ENTITY", request.formatDesignObjectName("DATASTORE_ENTITY_CONSTANT", "{0} entity", "Order"));
    assertEquals("ORD Create Order", request.formatDesignObjectNameFromBundle("PROCESS_MODEL",
        "recordActionTemplateRecipe.create.object.processModel.name", "<Order>"));
    assertEquals("ORD Rules", request.formatDesignObjectNameFromBundle("RULE_FOLDER", "recordActionTemplateRecipe.object.ruleFolder.name"));
    // With an empty prefix, a name that starts with a digit gets a leading underscore: "2024
    // order" becomes _2024Order.
    assertEquals("_2024Order", request("", "").formatDesignObjectName("DATATYPE", "2024 order"));
  }

  @Test
  void theTargetNameLosesTheApplicationPrefix() throws Exception {
    // The prefix is removed only as its own word. "ORDER" starts with ORD but stays whole.
    assertEquals("Order", request("ORD", "ORD Order").getTargetObjectNameWithoutPrefix());
    assertEquals("ORDER", request("ORD", "ORDER").getTargetObjectNameWithoutPrefix());
  }

  @Test
  void aMissingKeyShowsTheKeyAndAnUnknownPolicyFails() {
    // An unknown key comes back as the key between ??? markers instead of failing, but an unknown
    // policy throws INITIAL_METADATA_CANNOT_FORMAT_TEXT.
    assertEquals("???no.such.key???", resolver.getTextWithKey(Locale.US, "no.such.key"));
    DesignObjectTemplateException error = assertThrows(DesignObjectTemplateException.class,
        () -> resolver.format("text", "NO_SUCH_POLICY"));
    assertEquals(ObjectTemplateErrorCode.INITIAL_METADATA_CANNOT_FORMAT_TEXT, error.getObjectTemplateErrorCode());
  }

  @Test
  void formatPoliciesJoinAndCutText() throws Exception {
    // JOIN takes the first argument as the separator, giving a, b and c joined by ", ".
    // UPPERCASE_UNDERSCORE drops the hyphen and turns the space into an underscore, so the
    // fallback is not used. CAMEL_CASE on null gives the fallback.
    assertEquals("a, b, c", resolver.format("a", "JOIN", ", ", "b", "c"));
    assertEquals("Order", resolver.format("OrderRecord", "REMOVE_SUFFIX", "Record"));
    assertEquals("MYORDER_ITEM", resolver.format("my-order item", "UPPERCASE_UNDERSCORE", "fallback"));
    assertEquals("fallback", resolver.format(null, "CAMEL_CASE", "fallback"));
  }
}
