// Keeps the page's location hash as the player's history.
var BrowserHistory = {
	getURL: function() { return document.location.href; },
	setBrowserURL: function(flexAppUrl) { document.location.hash = flexAppUrl; }
};
