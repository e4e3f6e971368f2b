CREATE TABLE IF NOT EXISTS shop_category_exclude (
    shopcd     VARCHAR(50)  NOT NULL,
    mapid      VARCHAR(100) NOT NULL,
    categoryid VARCHAR(100),
    reason     VARCHAR(500),
    goods_nm   VARCHAR(500),
    status     VARCHAR(20)  NOT NULL DEFAULT 'Active',
    PRIMARY KEY (shopcd, mapid)
);
