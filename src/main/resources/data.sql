-- Rows of a fresh install. Runs at every start, so every insert skips rows that exist.
-- The first row of each VALUES list casts its strings to VARCHAR, so HSQLDB does not pad the others to CHAR.

-- Every right of pl.dormezo.mpp.domain.SystemRights (PAR_R_CAT_/PAR_W_CAT_ are per-tag prefixes, not rights).
insert into system_right (id, code, description, createDate)
select v.id, v.code, v.description, current_timestamp from (values
    (1, cast('MPP_ACCESS' as varchar(255)), cast('Access to the studio' as varchar(255))),
    (2, 'SYSTEM_CONFIG_ACCESS', 'Access to the system configuration'),
    (3, 'SYSTEM_CONFIG_EXPORT', 'Export of the system configuration'),
    (4, 'PAR_R', 'Read parameters without an access-controlled tag'),
    (5, 'PAR_W', 'Write parameters without an access-controlled tag'),
    (6, 'PAR_R_ALL', 'Read parameters of every tag'),
    (7, 'PAR_W_ALL', 'Write parameters of every tag'),
    (8, 'INTEGR_ACCESS', 'Access to the integration interface'),
    (9, 'PROD_R_ALL', 'Read every profile'),
    (10, 'PROD_W_ALL', 'Write every profile'),
    (11, 'DISCOUNT_R', 'Read discounts'),
    (12, 'DISCOUNT_W', 'Write discounts'),
    (13, 'ICONREPO_R', 'Read the icon repository'),
    (14, 'ICONREPO_W', 'Write the icon repository'),
    (15, 'CONF_PARAMS_R', 'Read configuration parameters'),
    (16, 'CONF_PARAMS_W', 'Write configuration parameters'),
    (17, 'EMERG_REGION_VERSION_ROLLBACK', 'Emergency rollback of a region version'),
    (18, 'DOMAIN_CONVERSION_FROM_1_3_ALLWAYS_ON', 'Domain conversion from version 1.3 always on'),
    (19, 'SYSCONFIG_USERS_R', 'Read users'),
    (20, 'SYSCONFIG_USERS_W', 'Write users'),
    (21, 'SYSCONFIG_ROLES_R', 'Read roles'),
    (22, 'SYSCONFIG_ROLES_W', 'Write roles'),
    (23, 'SUPERPACK_IMPORT', 'Superpack import'),
    (24, 'HYPERON_STUDIO_MODIFICATION', 'Modification of the studio definitions')
) as v(id, code, description)
where not exists (select 1 from system_right r where r.code = v.code or r.id = v.id);

-- The rest only while no user exists yet, so a deleted row does not come back at the next start.
insert into DOMAIN_PROFILE (code, description)
select 'DEFAULT', 'Default profile' from (values(0))
where not exists (select 1 from DOMAIN_PROFILE) and not exists (select 1 from system_user);

insert into system_role (id, code, description, createDate)
select 1, 'ADMIN', 'Administrator', current_timestamp from (values(0))
where not exists (select 1 from system_role where id = 1) and not exists (select 1 from system_user);

insert into system_role_right (roles_id, rights_id)
select 1, r.id from system_right r
where not exists (select 1 from system_role_right x where x.roles_id = 1 and x.rights_id = r.id)
  and not exists (select 1 from system_user);

insert into system_user_role (users_id, roles_id)
select v.id, 1 from (values (1), (2)) as v(id)
where not exists (select 1 from system_user_role x where x.users_id = v.id and x.roles_id = 1)
  and not exists (select 1 from system_user);

insert into system_user_preference (id, pref_key, pref_value, user_id)
select v.id, 'DOMAIN_PROFILE', 'DEFAULT', v.id from (values (1), (2)) as v(id)
where not exists (select 1 from system_user_preference x where x.id = v.id)
  and not exists (select 1 from system_user);

-- The system user (LoginHelper.getSystemUsername, automatic login) has a hash of a random, discarded password;
-- admin/admin is checked by the delegating encoder ({bcrypt} prefix).
insert into system_user (id, login, password, firstName, lastName, status, createDate, lastUpdate)
select v.id, v.login, v.password, v.firstName, null, 'ACTIVE', current_timestamp, current_timestamp from (values
    (1, cast('system' as varchar(255)), cast('{bcrypt}$2a$10$DktQ8by4dYnapwUMWr33qeiKvjYi/dGJPmeoLL.jdYFeC2qQ73siO' as varchar(255)), cast('System' as varchar(255))),
    (2, 'admin', '{bcrypt}$2a$10$9AUNG/RvQVS7T5TNl1R7HO4Wlf2ZEWCMP.PP7MLLo3bsKS77gUgPu', 'Administrator')
) as v(id, login, password, firstName)
where not exists (select 1 from system_user);
