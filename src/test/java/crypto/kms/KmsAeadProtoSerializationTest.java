package crypto.kms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.GeneralSecurityException;
import org.junit.Test;
import z4.s1_2;

public class KmsAeadProtoSerializationTest {
  static final LegacyKmsAeadParameters TINK = new LegacyKmsAeadParameters("aws-kms://key", KmsAeadVariant.TINK);

  static String failure(org.junit.function.ThrowingRunnable run) {
    return assertThrows(GeneralSecurityException.class, run).getMessage();
  }

  @Test
  public void prefixTypesMapToVariants() throws Exception {
    assertEquals(s1_2.TINK, KmsAeadProtoSerialization.toPrefixType(KmsAeadVariant.TINK));
    assertEquals(s1_2.RAW, KmsAeadProtoSerialization.toPrefixType(KmsAeadVariant.NO_PREFIX));
    assertEquals("Unable to serialize variant: null", failure(() -> KmsAeadProtoSerialization.toPrefixType(null)));
    assertEquals(KmsAeadVariant.TINK, KmsAeadProtoSerialization.fromPrefixType(s1_2.TINK));
    assertEquals(KmsAeadVariant.NO_PREFIX, KmsAeadProtoSerialization.fromPrefixType(s1_2.RAW));
    for (s1_2 other : new s1_2[] {s1_2.UNKNOWN_PREFIX, s1_2.LEGACY, s1_2.CRUNCHY}) {
      assertEquals("Unable to parse OutputPrefixType: " + other.ordinal(), failure(() -> KmsAeadProtoSerialization.fromPrefixType(other)));
    }
  }

  @Test
  public void parametersAndKeysRoundTrip() throws Exception {
    Object serialized = KmsAeadProtoSerialization.parametersSerializer.serialize(TINK);
    assertEquals(TINK, KmsAeadProtoSerialization.parametersParser.parse(serialized));
    LegacyKmsAeadParameters raw = new LegacyKmsAeadParameters("gcp-kms://key", KmsAeadVariant.NO_PREFIX);
    KmsAeadSerialization rawSerialized = (KmsAeadSerialization) KmsAeadProtoSerialization.keySerializer.serialize(new KmsAeadKey(raw, null));
    assertEquals(s1_2.RAW, rawSerialized.outputPrefixType);
    KmsAeadKey key = (KmsAeadKey) KmsAeadProtoSerialization.keyParser.parse(
        KmsAeadProtoSerialization.keySerializer.serialize(new KmsAeadKey(TINK, 42)));
    assertEquals(TINK, key.parameters);
    assertEquals(Integer.valueOf(42), key.idRequirement);
    assertNull(((KmsAeadKey) KmsAeadProtoSerialization.keyParser.parse(rawSerialized)).idRequirement);
    KmsAeadSerialization foreign = new KmsAeadSerialization(u4.j0_2.c("type.googleapis.com/google.crypto.tink.AesGcmKey"), "k", s1_2.TINK, 1);
    assertEquals("Wrong type URL in call to KmsAeadProtoSerialization.parseParameters", failure(() -> KmsAeadProtoSerialization.parametersParser.parse(foreign)));
    assertEquals("Wrong type URL in call to KmsAeadProtoSerialization.parseKey", failure(() -> KmsAeadProtoSerialization.keyParser.parse(foreign)));
    assertThrows(IllegalArgumentException.class, () -> u4.j0_2.c("type\n"));
  }

  @Test
  public void legacyParametersEquality() {
    LegacyKmsAeadParameters raw = new LegacyKmsAeadParameters("aws-kms://key", KmsAeadVariant.NO_PREFIX);
    assertEquals(TINK, new LegacyKmsAeadParameters("aws-kms://key", KmsAeadVariant.TINK));
    assertEquals(TINK.hashCode(), new LegacyKmsAeadParameters("aws-kms://key", KmsAeadVariant.TINK).hashCode());
    assertNotEquals(TINK, raw);
    assertNotEquals(TINK, new LegacyKmsAeadParameters("aws-kms://other", KmsAeadVariant.TINK));
    assertNotEquals(TINK, "aws-kms://key");
    assertTrue(TINK.hasIdRequirement());
    assertFalse(raw.hasIdRequirement());
    assertEquals("LegacyKmsAead Parameters (keyUri: aws-kms://key, variant: NO_PREFIX)", raw.toString());
  }
}
