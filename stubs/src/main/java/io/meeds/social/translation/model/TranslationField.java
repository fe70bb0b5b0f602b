// Stand-in for the social translations' labels of one field of an object, by locale.
package io.meeds.social.translation.model;

import java.util.Locale;
import java.util.Map;

import lombok.Data;

@Data
public class TranslationField {

  private Map<Locale, String> labels;
}
