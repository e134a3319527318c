-- Schema of the push-messaging and status layer, loaded by db/start.sh into PIER_DB and PIER_TEST.

CREATE OR REPLACE TABLE error_codes (
  code INT PRIMARY KEY,
  `desc` VARCHAR(255) NOT NULL,
  http_code INT NOT NULL
);

CREATE OR REPLACE TABLE countries (
  code CHAR(2) PRIMARY KEY,
  phone_prefix VARCHAR(8) NOT NULL,
  phone_size INT NOT NULL
);

CREATE OR REPLACE TABLE users (
  user_id VARCHAR(64) PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  device_token CHAR(64)
);

CREATE OR REPLACE TABLE inbox (
  inbox_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  from_user VARCHAR(64),
  to_user VARCHAR(64) NOT NULL,
  subject VARCHAR(255),
  message_abstract VARCHAR(255),
  message_detail TEXT,
  template_id INT,
  image_url VARCHAR(255),
  page_id INT,
  is_read TINYINT NOT NULL DEFAULT 0,
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

INSERT INTO error_codes VALUES
  (200, 'OK', 200),
  (400, 'Bad request', 400),
  (404, 'User not found', 404),
  (500, 'Server error', 500);

INSERT INTO countries VALUES ('CN', '86', 11), ('US', '1', 10), ('GB', '44', 10);

INSERT INTO users VALUES
  ('u1', 'Alice', 'a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1'),
  ('u2', 'Bob',   'b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2'),
  ('u3', 'Carol', 'c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3'),
  ('u4', 'Dave',  'd4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4'),
  ('u5', 'Erin',  'e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5'),
  ('u6', 'Frank', 'f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6');

DELIMITER //

CREATE OR REPLACE PROCEDURE get_error(IN errcode INT)
BEGIN
  SELECT code, `desc`, http_code FROM error_codes WHERE errcode IS NULL OR code = errcode;
END//

CREATE OR REPLACE PROCEDURE get_countries()
BEGIN
  SELECT code, phone_prefix, phone_size FROM countries;
END//

-- Placeholder values for message templates.
CREATE OR REPLACE PROCEDURE get_message_users(IN _from_user VARCHAR(64), IN _to_user VARCHAR(64))
BEGIN
  SELECT (SELECT name FROM users WHERE user_id = _from_user) AS from_name;
END//

CREATE OR REPLACE PROCEDURE add_inbox_message(IN _from_user CHAR(64), IN _to_user CHAR(64),
    IN _message_detail TEXT, IN _message_abstract VARCHAR(255), IN _subject VARCHAR(255),
    IN _template_id INT, IN _image_url VARCHAR(255), IN _page_id INT,
    OUT _inbox_id CHAR(20), OUT _status_code INT, OUT _device_token VARCHAR(64), OUT _badge INT)
BEGIN
  IF NOT EXISTS (SELECT 1 FROM users WHERE user_id = _to_user) THEN
    SET _status_code = 404;
  ELSE
    INSERT INTO inbox (from_user, to_user, subject, message_abstract, message_detail, template_id, image_url, page_id)
      VALUES (_from_user, _to_user, _subject, _message_abstract, _message_detail, _template_id, _image_url, _page_id);
    SET _inbox_id = LAST_INSERT_ID();
    SELECT device_token INTO _device_token FROM users WHERE user_id = _to_user;
    SELECT COUNT(*) INTO _badge FROM inbox WHERE to_user = _to_user AND is_read = 0;
    SET _status_code = 200;
  END IF;
END//

CREATE OR REPLACE PROCEDURE add_inbox_message_mass(IN _from_user CHAR(64),
    IN _message_detail TEXT, IN _message_abstract VARCHAR(255), IN _subject VARCHAR(255),
    IN _template_id INT, IN _image_url VARCHAR(255), IN _page_id INT, IN _page_no INT, IN _limit INT,
    OUT _count INT, OUT _status_code INT)
BEGIN
  DECLARE _offset INT DEFAULT (_page_no - 1) * _limit;
  SELECT COUNT(*) INTO _count FROM users WHERE device_token IS NOT NULL AND user_id <> _from_user;
  INSERT INTO inbox (from_user, to_user, subject, message_abstract, message_detail, template_id, image_url, page_id)
    SELECT _from_user, user_id, _subject, _message_abstract, _message_detail, _template_id, _image_url, _page_id
    FROM users WHERE device_token IS NOT NULL AND user_id <> _from_user ORDER BY user_id LIMIT _offset, _limit;
  SELECT device_token FROM users WHERE device_token IS NOT NULL AND user_id <> _from_user
    ORDER BY user_id LIMIT _offset, _limit;
  SET _status_code = 200;
END//

DELIMITER ;
