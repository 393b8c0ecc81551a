package eu.quamera.baxi.client;

/**
 * Arguments of an Administration request. AdmCode is one of the 0x3130..0x313F codes, i.e. two
 * ASCII chars ('1','2' is cancel).
 */
public class AdministrationArgs {
    public int AdmCode;
    public String OperID;
    public String OptionalData;
}
