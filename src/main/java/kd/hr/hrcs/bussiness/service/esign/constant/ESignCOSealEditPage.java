/*
 * The enterprise seal edit page of the e-sign service (hrcs_esigncoseal).
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

public interface ESignCOSealEditPage {
}
