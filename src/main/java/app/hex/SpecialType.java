/*
 * Seventeen constants in three declared groups of five, six and six.
 */
package app.hex;

public enum SpecialType {
	SP_NN, SP_UET, SP_MT, SP_LET, SP_K,
	SP_0, SP_1, SP_2, SP_3, SP_4, SP_5,
	SP_A, SP_B, SP_C, SP_D, SP_E, SP_F,
}
