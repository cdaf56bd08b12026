-- Registers the functions of the jar that `mvn package` builds, then calls each one on a small table.
ADD JAR target/report-udf-1.0.jar;
CREATE TEMPORARY FUNCTION user_trail AS 'func.UserTrail';
CREATE TEMPORARY FUNCTION long2ip AS 'func.long2ip';
CREATE TEMPORARY FUNCTION report_in AS 'udaf.ReportIn';
CREATE TEMPORARY FUNCTION play_rgi AS 'udaf.PlayRGI';
CREATE TEMPORARY FUNCTION revisit_rgi AS 'udaf.RevisitRGI';

CREATE TEMPORARY TABLE page_view (user_id STRING, ts INT, page_type STRING, isstart STRING, ip BIGINT,
    product STRING, pv_ct INT, req_ct INT, play_60 INT, past31days STRING, first_date STRING, dt STRING);
INSERT INTO page_view VALUES
    ('u2', 2, 'search', '0', 0,           'radio', 6, 0, 2, '0000000000000000000000000000001', '20140701', '20140819'),
    ('u1', 1, 'home',   '1', 2145933933,  'music', 5, 1, 0, '1101010101010101010101010101010', '20140818', '20140819'),
    ('u1', 2, 'song',   '0', -1062731519, 'music', 3, 2, 1, '1101010101010101010101010101010', '20140818', '20140819'),
    ('u1', 3, 'song',   '0', 4294967296,  'music', 2, 0, 1, '1101010101010101010101010101010', '20140818', '20140819'),
    ('u1', 4, 'home',   '1', -1,          'music', 1, 1, 0, '1101010101010101010101010101010', '20140818', '20140819'),
    ('u2', 1, 'home',   '0', 16909060,    'radio', 4, 3, 2, '0000000000000000000000000000001', '20140701', '20140819');

-- user_trail keeps each user's trail from row to row, so it must see the rows sorted: Hive 4 drops a
-- subquery's SORT BY, and its cost-based optimizer moves the call ahead of the sort, unless told not to
SET hive.remove.orderby.in.subquery=false;
SET hive.cbo.enable=false;
SELECT user_id, ts, user_trail(user_id, page_type, isstart)
FROM (SELECT * FROM page_view DISTRIBUTE BY user_id SORT BY user_id, ts) t;

SELECT ip, long2ip(ip) FROM page_view;

SELECT dt, report_in(map('product', product, 'page_type', page_type, 'pv_ct', pv_ct),
                     map('1001', 'product', '1004', 'product,page_type'))
FROM page_view GROUP BY dt;

SELECT dt, play_rgi(map('product', product, 'page_type', page_type),
                    map('req_ct', req_ct, '60_play', play_60),
                    map('1001', 'product', '1002', 'product,page_type'))
FROM page_view GROUP BY dt;

SELECT dt, revisit_rgi(map('product', product, 'page_type', page_type),
                       map('past31days', past31days, 'first_date', first_date, 'run_date', dt),
                       map('1001', 'product', '1002', 'product,page_type'),
                       map('1001', 'x_1_visit_flag,x_revisit_flag,x_1_new_flag', '1002', 'x_visit_flag,x_revisit_flag,x_new_flag'))
FROM page_view GROUP BY dt;
