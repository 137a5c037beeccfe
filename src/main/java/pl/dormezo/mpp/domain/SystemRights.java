package pl.dormezo.mpp.domain;

/**
 * Set of app rights.
 */
public enum SystemRights {

  MPP_ACCESS,

  SYSTEM_CONFIG_ACCESS, // dostep do zakladki konfiguracja systemu
  SYSTEM_CONFIG_EXPORT,

  PAR_R,
  PAR_W,
  /**
   * The trailing underscore is part of the constant name, so name() returns it with the
   * underscore.
   */
  PAR_R_CAT_,
  PAR_W_CAT_,
  PAR_R_ALL, // PAR_R dla wszystkich kategorii -> nie wymaga uprawnień PAR_R_CAT_
  PAR_W_ALL, // PAR_W dla wszystkich kategorii -> nie wymaga uprawnień PAR_W_CAT_

  INTEGR_ACCESS,

  PROD_R_ALL,
  PROD_W_ALL,

  DISCOUNT_R,
  DISCOUNT_W,

  ICONREPO_R,
  ICONREPO_W,

  CONF_PARAMS_R,
  CONF_PARAMS_W,

  EMERG_REGION_VERSION_ROLLBACK,
  DOMAIN_CONVERSION_FROM_1_3_ALLWAYS_ON,

  SYSCONFIG_USERS_R,
  SYSCONFIG_USERS_W,
  SYSCONFIG_ROLES_R,
  SYSCONFIG_ROLES_W,
  SUPERPACK_IMPORT,
  HYPERON_STUDIO_MODIFICATION
}
