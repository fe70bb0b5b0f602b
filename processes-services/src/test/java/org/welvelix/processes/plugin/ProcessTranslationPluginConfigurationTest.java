/*
 * Loads the portal configuration XML from the test classpath and checks two things: exactly one
 * component plugin is attached to the social translation service through addPlugin with the
 * process translation plugin type, and the process translation service is declared as a component.
 * The second test builds the plugin by reflection and checks its object type.
 */
package org.welvelix.processes.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.meeds.social.translation.plugin.TranslationPlugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.welvelix.processes.service.ProcessTranslationService;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks that the plugin is registered with the social <code>TranslationService</code>
 * and that the service itself is declared as a component.
 */
class ProcessTranslationPluginConfigurationTest {

  private static final String CONFIGURATION = "conf/portal/configuration.xml";

  private static final String TRANSLATION_SERVICE = "io.meeds.social.translation.service.TranslationService";

  @Test
  void thePluginIsAddedToTheTranslationService() throws Exception {
    Document configuration = readConfiguration();

    List<Element> plugins = new ArrayList<>();
    var externalPlugins = configuration.getElementsByTagName("external-component-plugins");
    for (int i = 0; i < externalPlugins.getLength(); i++) {
      var externalPlugin = (Element) externalPlugins.item(i);
      // A plugin block with no target-component gives null from text, so the equals check simply
      // fails.
      if (TRANSLATION_SERVICE.equals(text(externalPlugin, "target-component"))) {
        var componentPlugins = externalPlugin.getElementsByTagName("component-plugin");
        for (int j = 0; j < componentPlugins.getLength(); j++) {
          plugins.add((Element) componentPlugins.item(j));
        }
      }
    }

    // This count covers every matching external-component-plugins block, so a second plugin for
    // the translation service anywhere in the file fails here.
    assertEquals(1, plugins.size());
    assertEquals("addPlugin", text(plugins.get(0), "set-method"));
    assertEquals(ProcessTranslationPlugin.class.getName(), text(plugins.get(0), "type"));

    List<String> componentTypes = new ArrayList<>();
    var components = configuration.getElementsByTagName("component");
    for (int i = 0; i < components.getLength(); i++) {
      componentTypes.add(text((Element) components.item(i), "type"));
    }
    assertTrue(componentTypes.contains(ProcessTranslationService.class.getName()));
  }

  @Test
  void theKernelBuildsThePluginWithoutAnyService() throws Exception {
    assertTrue(TranslationPlugin.class.isAssignableFrom(ProcessTranslationPlugin.class));

    // Requires a public constructor with no parameters; getConstructor throws if there is none.
    ProcessTranslationPlugin plugin = ProcessTranslationPlugin.class.getConstructor().newInstance();
    assertEquals("process", plugin.getObjectType());
  }

  private Document readConfiguration() throws Exception {
    try (InputStream stream = getClass().getClassLoader().getResourceAsStream(CONFIGURATION)) {
      assertNotNull(stream, CONFIGURATION + " is missing");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // With this feature set, any DOCTYPE in the configuration makes the parse fail.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(stream);
    }
  }

  /**
   * getElementsByTagName searches all descendants, not only direct children. This returns the
   * trimmed text of the first match in document order, or null when there is none.
   */
  private static String text(Element element, String childName) {
    var children = element.getElementsByTagName(childName);
    return children.getLength() == 0 ? null : children.item(0).getTextContent().trim();
  }
}
