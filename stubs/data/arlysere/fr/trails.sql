-- Trails of the data set arlysere/fr: the table Trail with the columns that Database reads.
-- lng/lat is each trail's start; the lengths, climbs and heights follow its track in kml/<id>.kml;
-- linked_pois counts the points of ../../gpxm/<id>.gpxm.
CREATE TABLE Trail (
	id_point_interet INTEGER PRIMARY KEY,
	title TEXT,
	picture TEXT,
	duration_m INTEGER,
	real_distance INTEGER,
	down_hill INTEGER,
	up_hill INTEGER,
	activity_id INTEGER,
	difficulty_id INTEGER,
	alti_max INTEGER,
	contact_name TEXT,
	contact_tel_number TEXT,
	contact_email TEXT,
	sum_up TEXT,
	description TEXT,
	created TEXT,
	lng TEXT,
	lat TEXT,
	linked_pois INTEGER
);
INSERT INTO Trail VALUES (101, 'Cité médiévale de Conflans', 'conflans.png', 56, 2455, 97, 99, 1, 1, 436,
	'Office de tourisme d''Albertville', '04 79 32 04 22', 'info@albertville-tourisme.example',
	'Boucle dans les ruelles de la cité médiévale, au-dessus d''Albertville.',
	'Depuis la place de l''Europe, montez par la rue Gambetta jusqu''à la porte de Savoie. La Grande Place, la maison Rouge et la tour Sarrasine dominent la combe de Savoie. Retour par la montée Adolphe Hugues.',
	'2026-03-02 09:15:00', '6.3895', '45.6752', 3);
INSERT INTO Trail VALUES (102, 'Fort du Mont', 'fortdumont.png', 225, 5645, 0, 702, 1, 2, 1120,
	'Office de tourisme d''Albertville', '04 79 32 04 22', 'info@albertville-tourisme.example',
	'Montée en lacets de Conflans au fort du Mont, face au Beaufortain.',
	'Le sentier part de la Grande Place de Conflans et s''élève en lacets dans la forêt de châtaigniers. Le fort du Mont, construit à la fin du XIXe siècle, offre un panorama sur Albertville et le Beaufortain.',
	'2026-03-09 14:30:00', '6.4018', '45.6731', 2);
INSERT INTO Trail VALUES (103, 'Abbaye et col de Tamié', 'tamie.png', 132, 6142, 200, 200, 2, 1, 1100,
	'Maison du tourisme du Val de Tamié', '04 79 31 29 57', 'contact@tamie-tourisme.example',
	'Boucle de l''abbaye cistercienne au fort de Tamié par le col.',
	'Départ au parking de l''abbaye de Tamié. Le chemin rejoint le col puis monte au fort de Tamié, ouvrage sabaudien qui garde le passage entre Albertville et le lac d''Annecy. Retour par les alpages.',
	'2026-04-11 10:00:00', '6.2935', '45.6966', 0);
INSERT INTO Trail VALUES (104, 'Signal de Bisanne', 'bisanne.png', 334, 6557, 0, 1179, 1, 3, 1939,
	'Office de tourisme du Beaufortain', '04 79 38 15 33', 'info@beaufortain.example',
	'Longue montée de Villard-sur-Doron au signal de Bisanne.',
	'De l''église de Villard-sur-Doron, le sentier traverse les hameaux puis les alpages jusqu''au signal de Bisanne (1939 m). La table d''orientation fait face au Mont-Blanc. Prévoyez de l''eau: pas de source après les chalets.',
	'2026-05-20 08:45:00', '6.523', '45.725', 0);
INSERT INTO Trail VALUES (105, 'Tour du lac de Saint-Guérin', 'saintguerin.png', 61, 3316, 59, 59, 3, 1, 1600,
	'Office de tourisme du Beaufortain', '04 79 38 15 33', 'info@beaufortain.example',
	'Tour facile du lac de barrage, en famille.',
	'Du barrage de Saint-Guérin, le chemin fait le tour du lac entre les alpages. Fromagerie de beaufort aux chalets en été.',
	'2026-06-01 16:20:00', '6.621', '45.647', 0);
