/*
 * Checks the proto serialization helpers for legacy KMS AEAD keys: the two-way mapping between
 * variants and output prefix types, round trips through the parameter and key serializers,
 * rejection of a serialization with another type URL, and the value semantics of
 * LegacyKmsAeadParameters. The failure helper turns each expected GeneralSecurityException into
 * its message so the exact text can be compared.
 */
package crypto.kms;

import static crypto.kms.KmsAeadProtoSerialization.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.google.crypto.tink.internal.Util;
import com.google.crypto.tink.proto.OutputPrefixType;
import java.security.GeneralSecurityException;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class KmsAeadProtoSerializationTest {
  /**
   * TINK and RAW share the key URI and differ only in variant, so equality and hasIdRequirement
   * below turn on that one field.
   */
  static final LegacyKmsAeadParameters TINK = new LegacyKmsAeadParameters("aws-kms://key", KmsAeadVariant.TINK);
  static final LegacyKmsAeadParameters RAW = new LegacyKmsAeadParameters("aws-kms://key", KmsAeadVariant.NO_PREFIX);

  /**
   * assertThrows fails the test if nothing, or an exception of another type, is thrown.
   */
  static String failure(ThrowingRunnable run) {
    return assertThrows(GeneralSecurityException.class, run).getMessage();
  }

  @Test
  public void prefixTypesMapToVariants() throws Exception {
    // Both directions are checked in one list: TINK maps to TINK and NO_PREFIX to RAW, and back.
    assertEquals(asList(OutputPrefixType.TINK, OutputPrefixType.RAW, KmsAeadVariant.TINK, KmsAeadVariant.NO_PREFIX), asList(toPrefixType(KmsAeadVariant.TINK),
        toPrefixType(KmsAeadVariant.NO_PREFIX), fromPrefixType(OutputPrefixType.TINK), fromPrefixType(OutputPrefixType.RAW)));
    assertEquals("Unable to serialize variant: null", failure(() -> toPrefixType(null)));
    for (OutputPrefixType other : new OutputPrefixType[] {OutputPrefixType.UNKNOWN_PREFIX, OutputPrefixType.LEGACY, OutputPrefixType.CRUNCHY}) {
      // The expected message carries the enum's ordinal, not its name, for each of the three
      // unsupported prefix types.
      assertEquals("Unable to parse OutputPrefixType: " + other.ordinal(), failure(() -> fromPrefixType(other)));
    }
  }

  @Test
  public void parametersAndKeysRoundTrip() throws Exception {
    assertEquals(RAW, parametersParser.parse(parametersSerializer.serialize(RAW)));
    // The id requirement 42 must survive serialization and the parsed key's parameters must equal
    // TINK.
    KmsAeadKey key = (KmsAeadKey) keyParser.parse(keySerializer.serialize(new KmsAeadKey(TINK, 42)));
    assertEquals(asList(TINK, 42), asList(key.parameters, key.idRequirement));
    // Only the type URL differs from a KMS AEAD serialization, so both parsers are expected to
    // reject it on that URL.
    KmsAeadSerialization other = new KmsAeadSerialization(Util.toBytesFromPrintableAscii("type.googleapis.com/AesGcmKey"), "k", OutputPrefixType.TINK, 1);
    assertTrue(failure(() -> parametersParser.parse(other)).startsWith("Wrong type URL"));
    assertTrue(failure(() -> keyParser.parse(other)).startsWith("Wrong type URL"));
  }

  @Test
  public void legacyParametersEquality() {
    LegacyKmsAeadParameters same = new LegacyKmsAeadParameters("aws-kms://key", KmsAeadVariant.TINK);
    assertEquals(asList(TINK, TINK.hashCode()), asList(same, same.hashCode()));
    assertNotEquals(TINK, RAW);
    assertNotEquals(TINK, new LegacyKmsAeadParameters("aws-kms://other", KmsAeadVariant.TINK));
    assertTrue(TINK.hasIdRequirement() && !RAW.hasIdRequirement());
    // toString shows the key URI and the variant name.
    assertEquals("LegacyKmsAead Parameters (keyUri: aws-kms://key, variant: NO_PREFIX)", RAW.toString());
  }
}
