CREATE TABLE IF NOT EXISTS t_user (
    id      BIGINT AUTO_INCREMENT PRIMARY KEY,
    name    VARCHAR(64),
    phone   VARCHAR(128),
    id_card VARCHAR(128)
);
