INSERT INTO bless (book, chapter, verse, sent) VALUES (230, 23, '1', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, '3', 1);
INSERT INTO bless (book, chapter, verse, sent) VALUES (500, 1, '1', 2);
