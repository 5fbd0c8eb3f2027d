CREATE TABLE IF NOT EXISTS chat_record_0 (
    id           BIGINT NOT NULL PRIMARY KEY,
    user_id      BIGINT,
    staff_id     BIGINT,
    merchant_id  BIGINT,
    msg_type     INT,
    msg_info     TEXT,
    send_receive TINYINT,
    scope        TINYINT,
    retry_count  INT,
    send_time    DATETIME(3),
    receive_time DATETIME(3),
    create_time  DATETIME(3),
    modify_time  DATETIME(3),
    KEY idx_user_merchant (user_id, merchant_id)
);
CREATE TABLE IF NOT EXISTS chat_record_1 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_2 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_3 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_4 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_5 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_6 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_7 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_8 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_9 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_10 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_11 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_12 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_13 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_14 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_15 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_16 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_17 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_18 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_19 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_20 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_21 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_22 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_23 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_24 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_25 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_26 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_27 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_28 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_29 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_30 LIKE chat_record_0;
CREATE TABLE IF NOT EXISTS chat_record_31 LIKE chat_record_0;
