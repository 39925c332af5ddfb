-- CAMS tables read and written by the alternate ID filters and the OpenID consumer servlet.

CREATE TABLE IF NOT EXISTS ExternalUser (
    extIdNumber INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    emailAddress VARCHAR(255) NOT NULL UNIQUE,
    deleted BOOLEAN NOT NULL DEFAULT FALSE,
    deactivated BOOLEAN NOT NULL DEFAULT FALSE,
    loginState VARCHAR(64),
    lastLogin DATETIME
);

CREATE TABLE IF NOT EXISTS AltSecurityIdType (
    type INT NOT NULL PRIMARY KEY,
    name VARCHAR(64) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS AltSecurityId (
    altSecName VARCHAR(255) NOT NULL,
    type INT NOT NULL,
    extIdNumber INT NOT NULL,
    PRIMARY KEY (altSecName, type)
);

INSERT IGNORE INTO AltSecurityIdType (type, name) VALUES (1, 'RemoteUser'), (2, 'OpenID');
