package org.welvelix.processes.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.rest.model.WorkFlowEntity;
import org.welvelix.processes.rest.util.EntityBuilder;
import org.welvelix.ws.frameworks.json.impl.JsonDefaultHandler;
import org.welvelix.ws.frameworks.json.impl.JsonParserImpl;
import org.welvelix.ws.frameworks.json.impl.ObjectBuilder;
import org.junit.jupiter.api.Test;

/**
 * Checks that a saved process body, deserialized by the JSON binder, keeps the
 * translations and the requester forms that the editor states.
 */
class WorkFlowEntityJsonTest {

  @Test
  void theEditorsSaveBodyBindsItsTranslations() throws Exception {
    // Translations are keyed by BCP 47 tags such as "pt-BR". The body states neither
    // summaryTranslations nor requesterFormIds.
    String body = "{\"id\":9,\"title\":\"Leave\",\"description\":\"Ask for leave\",\"summary\":\"Rules\"," +
        "\"enabled\":true," +
        "\"titleTranslations\":{\"en\":\"Leave\",\"fr\":\"Congés\",\"pt-BR\":\"Férias\"}," +
        "\"descriptionTranslations\":{\"fr\":\"Demander un congé\"}}";

    JsonParserImpl parser = new JsonParserImpl();
    JsonDefaultHandler handler = new JsonDefaultHandler();
    parser.parse(new StringReader(body), handler);
    // The JSON framework builds the entity, so the translation properties must bind as maps of
    // strings.
    WorkFlowEntity entity = (WorkFlowEntity) ObjectBuilder.createObject(WorkFlowEntity.class,
                                                                        handler.getJsonObject());

    assertEquals(Map.of("en", "Leave", "fr", "Congés", "pt-BR", "Férias"),
                 entity.getTitleTranslations());
    assertEquals(Map.of("fr", "Demander un congé"), entity.getDescriptionTranslations());
    // A translation field absent from the body stays null, not an empty map.
    assertNull(entity.getSummaryTranslations());

    // and the model built from the entity keeps them untouched
    WorkFlow workFlow = EntityBuilder.fromEntity(entity);
    assertEquals(Map.of("en", "Leave", "fr", "Congés", "pt-BR", "Férias"),
                 workFlow.getTitleTranslations());
    assertEquals(Map.of("fr", "Demander un congé"), workFlow.getDescriptionTranslations());
    // The null passes through fromEntity unchanged.
    assertNull(workFlow.getSummaryTranslations());

    // a body that does not state the requester forms leaves them unset
    assertNull(workFlow.getRequesterFormIds(),
               "a body that does not state the requester forms keeps the stored ones");
  }

  /**
   * Null means the stored forms are kept and an empty list clears them, so fromEntity must keep
   * the two distinct.
   */
  @Test
  void theEditorsSaveBodyBindsItsRequesterForms() throws Exception {
    // the forms the editor picked are forwarded untouched, in their order
    assertEquals(List.of(63L, 64L),
                 EntityBuilder.fromEntity(bind("""
                                               {"id":9,"title":"Leave","requesterFormIds":[63,64]}""")).getRequesterFormIds());

    // an explicit empty list is kept as an empty list
    assertEquals(List.of(),
                 EntityBuilder.fromEntity(bind("""
                                               {"id":9,"title":"Leave","requesterFormIds":[]}""")).getRequesterFormIds());
  }

  /**
   * Parses and binds the body the same way as the first test.
   */
  private static WorkFlowEntity bind(String body) throws Exception {
    JsonParserImpl parser = new JsonParserImpl();
    JsonDefaultHandler handler = new JsonDefaultHandler();
    parser.parse(new StringReader(body), handler);
    return (WorkFlowEntity) ObjectBuilder.createObject(WorkFlowEntity.class, handler.getJsonObject());
  }
}
